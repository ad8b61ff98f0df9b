/*
 * Starts a prescription submission against the staging API and provides static helpers that read a
 * text file into a String. main installs a default TLS socket factory for HttpsURLConnection, asks
 * ApiService for a session token, then hands that token to postPrescription, so authentication
 * must run first. readFile reads line by line through a Reader, while readFileString walks the raw
 * bytes and rebuilds the text through the vratislovo2 lookup table. Both readers fail the same
 * way: they write an XML error message naming the missing path to a fixed file and end the
 * process.
 */
package rest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import rest.enums.ExecutionMode;
import rest.services.ApiService;

public class MojDoktorMain {


    public static void main(String[] args) throws Exception {

        // If building the context fails, the exception is only printed and execution continues
        // with whatever default socket factory HttpsURLConnection already had.
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            // no trust managers given: the JVM's default trust store (or the one named by -Djavax.net.ssl.trustStore)
            // checks the server's certificate
            sc.init(null, null, new SecureRandom());
            // The default factory applies to every HttpsURLConnection created afterwards without
            // its own factory, so it has to be set before any API call is made.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            System.out.println(e);
        }

        // consume API by using stag env
        ApiService apiService = new ApiService(ExecutionMode.STAGING);

        // authenticate user and generate session token
        String sessionToken = apiService.authenticate();

        // The token returned by authenticate is the only state passed between the two calls.
        apiService.postPrescription(sessionToken);
    }


    /**
     * Returns the whole file with each line ending in a single \n, whatever line ending it had,
     * because readLine strips CR, LF or CRLF. An empty file gives "". Characters are decoded with
     * FileReader's default charset.
     */
    public static String readFile(String open_subor) throws IOException {
        try (BufferedReader br = new BufferedReader(new FileReader(open_subor))) {
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();

            while (line != null) {
                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
            return sb.toString();
        } catch (IOException e) {
            // The error report overwrites this fixed path. PrintWriter(File) truncates an existing
            // file, and if it cannot create the file, its FileNotFoundException escapes the
            // method.
            File adiz_file = new File("C:/IZIS/O_POSTOF.TXT");
            try (PrintWriter out = new PrintWriter(adiz_file)) {
                String poruka="<error><status>Not Found</status><message>NEMA "+open_subor+" !</message></error>";
                out.println(poruka);
            }
            // exit ends the JVM with status 0, so the return below is never reached. It is there
            // only because the method must return on every path.
            System.exit(0);
            return null;
        }
    }

    // Maps a byte given as hex text to its character; unknown codes give an empty string
    public static String vratislovo2(String hex){
        String yu="";
        // Keys must be lowercase hex with no leading zeros, as Integer.toHexString produces them.
        // A negative byte widened to int prints as eight digits, for example byte -116 becomes
        // "ffffff8c", which is why those cases sit beside the two-digit ones.
        switch(hex){
            case "40" : yu = "\u017d";break;
            case "41" : yu = "A";break;
            case "42" : yu = "B";break;
            case "43" : yu = "C";break;
            case "44" : yu = "D";break;
            case "45" : yu = "E";break;
            case "46" : yu = "F";break;
            case "47" : yu = "G";break;
            case "48" : yu = "H";break;
            case "49" : yu = "I";break;
            case "4a" : yu = "J";break;
            case "4b" : yu = "K";break;
            case "4c" : yu = "L";break;
            case "4d" : yu = "M";break;
            case "4e" : yu = "N";break;
            case "4f" : yu = "O";break;
            case "50" : yu = "P";break;
            case "51" : yu = "Q";break;
            case "52" : yu = "R";break;
            case "53" : yu = "S";break;
            case "5b" : yu = "\u0160";break;
            case "54" : yu = "T";break;
            case "55" : yu = "U";break;
            case "56" : yu = "V";break;
            case "57" : yu = "W";break;
            case "58" : yu = "X";break;
            case "59" : yu = "Y";break;
            case "5a" : yu = "Z";break;
            case "60" : yu = "\u017e";break;
            case "61" : yu = "a";break;
            case "62" : yu = "b";break;
            case "63" : yu = "c";break;
            case "64" : yu = "d";break;
            case "65" : yu = "e";break;
            case "66" : yu = "f";break;
            case "67" : yu = "g";break;
            case "68" : yu = "h";break;
            case "69" : yu = "i";break;
            case "6a" : yu = "j";break;
            case "6b" : yu = "k";break;
            case "6c" : yu = "l";break;
            case "6d" : yu = "m";break;
            case "6e" : yu = "n";break;
            case "6f" : yu = "o";break;
            case "70" : yu = "p";break;
            case "71" : yu = "q";break;
            case "72" : yu = "r";break;
            case "73" : yu = "s";break;
            case "74" : yu = "t";break;
            case "75" : yu = "u";break;
            case "76" : yu = "v";break;
            case "77" : yu = "w";break;
            case "78" : yu = "x";break;
            case "79" : yu = "y";break;
            case "7a" : yu = "z";break;
            case "7b" : yu = "\u0161";break;
            case "5c" : yu = "\u0110";break;
            case "7c" : yu = "\u0111";break;
            case "5d" : yu = "\u0106";break;
            case "5e" : yu = "\u010c";break;
            case "7e" : yu = "\u010d";break;
            case "7d" : yu = "\u0107";break;
            case "30" : yu = "0";break;
            case "31" : yu = "1";break;
            case "32" : yu = "2";break;
            case "33" : yu = "3";break;
            case "34" : yu = "4";break;
            case "35" : yu = "5";break;
            case "36" : yu = "6";break;
            case "37" : yu = "7";break;
            case "38" : yu = "8";break;
            case "39" : yu = "9";break;
            case "ffffff8c" : yu = "\u010c";break;
            case "ffffff86" : yu = "\u0106";break;
            case "ffffff90" : yu = "\u0110";break;
            case "2e" : yu =".";break;
            case "ffffffa0": yu="\u0160";break;
            case "ffffffbd": yu="\u017d";break;
            case "ffffff8d": yu="\u010d";break;
            case "ffffff87": yu="\u0107";break;
            case "ffffff91": yu="\u0111";break;
            case "ffffffa1": yu="\u0161";break;
            case "ffffffbe": yu="\u017e";break;

        }
        return yu;

    }

    // Maps a signed byte value to its character; unknown values give an empty string
    public static String vratislovo(int code) {
        String yu = "";
        // Space, comma and line breaks have no case here, so they come back as empty strings and
        // vanish from any concatenated output.
        switch (code) {
            case 65:
                yu = "A";
                break;
            case 66:
                yu = "B";
                break;
            case 67:
                yu = "C";
                break;
            case 68:
                yu = "D";
                break;
            case 69:
                yu = "E";
                break;
            case 70:
                yu = "F";
                break;
            case 71:
                yu = "G";
                break;
            case 72:
                yu = "H";
                break;
            case 73:
                yu = "I";
                break;
            case 74:
                yu = "J";
                break;
            case 75:
                yu = "K";
                break;
            case 76:
                yu = "L";
                break;
            case 77:
                yu = "M";
                break;
            case 78:
                yu = "N";
                break;
            case 79:
                yu = "O";
                break;
            case 80:
                yu = "P";
                break;
            case 81:
                yu = "Q";
                break;
            case 82:
                yu = "R";
                break;
            case 83:
                yu = "S";
                break;
            case -96:
                yu = "\u0160";
                break;
            case -95:
                yu = "\u0161";
                break;
            case 84:
                yu = "T";
                break;
            case 85:
                yu = "U";
                break;
            case 86:
                yu = "V";
                break;
            case 89:
                yu = "Y";
                break;
            case 88:
                yu = "X";
                break;
            case 87:
                yu = "W";
                break;
            case 90:
                yu = "Z";
                break;
            case 97:
                yu = "a";
                break;
            case 98:
                yu = "b";
                break;
            case 99:
                yu = "c";
                break;
            case 100:
                yu = "d";
                break;
            case 101:
                yu = "e";
                break;
            case 102:
                yu = "f";
                break;
            case 103:
                yu = "g";
                break;
            case 104:
                yu = "h";
                break;
            case 105:
                yu = "i";
                break;
            case 106:
                yu = "j";
                break;
            case 107:
                yu = "k";
                break;
            case 108:
                yu = "l";
                break;
            case 109:
                yu = "m";
                break;
            case 110:
                yu = "n";
                break;
            case 111:
                yu = "o";
                break;
            case 112:
                yu = "p";
                break;
            case 113:
                yu = "q";
                break;
            case 114:
                yu = "r";
                break;
            case 115:
                yu = "s";
                break;
            case 116:
                yu = "t";
                break;
            case 117:
                yu = "u";
                break;
            case 118:
                yu = "v";
                break;
            case 119:
                yu = "w";
                break;
            case 120:
                yu = "x";
                break;
            case 121:
                yu = "y";
                break;
            case 122:
                yu = "z";
                break;
            case -112:
                yu = "\u0110";
                break;
            case -111:
                yu = "\u0111";
                break;
            case -122:
                yu = "\u0106";
                break;
            case -116:
                yu = "\u010C";
                break;
            case -115:
                yu = "\u010d";
                break;
            case -121:
                yu = "\u0107";
                break;
            case 48:
                yu = "0";
                break;
            case 49:
                yu = "1";
                break;
            case 50:
                yu = "2";
                break;
            case 51:
                yu = "3";
                break;
            case 52:
                yu = "4";
                break;
            case 53:
                yu = "5";
                break;
            case 54:
                yu = "6";
                break;
            case 55:
                yu = "7";
                break;
            case 56:
                yu = "8";
                break;
            case 57:
                yu = "9";
                break;
            case 59:
                yu = ";";
                break;
            case 63:
                yu = "\u010C";
                break;
            case -67:
                yu = "\u017d";
                break;
            case -66:
                yu = "\u017e";
                break;
            case 46:
                yu = ".";
                break;
            case 47:
                yu = "/";
                break;
            case 45:
                yu = "-";
                break;

        }
        return yu;

    }


    /**
     * Decodes the file byte by byte rather than through a charset. Each byte, or each byte that
     * follows a lead byte, is turned into text through vratislovo2, and line breaks are normalised
     * along the way.
     */
    public static String readFileString(String open_subor) throws IOException {
        try  {
            // The whole file is loaded into memory at once. Java bytes are signed, so values 0x80
            // to 0xFF arrive in the loop as -128 to -1.
            byte[] svee = Files.readAllBytes(Paths.get(open_subor));
            int brbajtova = svee.length;
            String dosad = "";
            for (int i = 0; i < brbajtova; i++) {
                int code = svee[i];

                // -60 and -59 are UTF-8 lead bytes; the following byte selects the character
                if ((code == -60 || code == -59) && i + 1 < brbajtova) {
                    // The lead byte itself is dropped, and if its follower has no mapping, both
                    // bytes vanish, because the ASCII fallback exists only in the other branch. A
                    // lead byte in the last position fails the bounds check and falls to the else
                    // branch. There its key, "ffffffc4" or "ffffffc5", is unmapped and negative,
                    // so it also yields nothing.
                    i++;
                    code = svee[i];

                    dosad = dosad + vratislovo2(Integer.toHexString(code));
                } else {
                    // A CR followed by LF collapses to one \n. A CR with no LF after it, including
                    // one at the very end of the file, is dropped.
                    if (code == 13) {
                        if (i + 1 < brbajtova && svee[i + 1] == 10) {
                            i++;
                            dosad = dosad + "\n";
                        }
                    } else {
                        // A negative byte with no key gives an empty string and is skipped,
                        // because the fallback below requires code >= 0. For example, byte 0x20
                        // finds no key but is non-negative, so it is copied as a space.
                        String yu = vratislovo2(Integer.toHexString(code));
                        // an ASCII byte with no mapping (space, line feed, punctuation) stands for itself
                        if (yu.isEmpty() && code >= 0) {
                            yu = String.valueOf((char) code);
                        }
                        dosad = dosad + yu;
                    }

                }
            }
            // A line feed not preceded by CR passes through the fallback as itself, so LF and CRLF
            // files both end up with \n line breaks.
            return dosad;

        } catch (IOException e) {
            // Same failure handling as readFile: any IOException from reading writes the error
            // report naming the requested path to the fixed file.
            File adiz_file = new File("C:/IZIS/O_POSTOF.TXT");
            try (PrintWriter out = new PrintWriter(adiz_file)) {
                String poruka="<error><status>Not Found</status><message>NEMA "+open_subor+" !</message></error>";
                out.println(poruka);
            }
            // The process exits with status 0 here, so callers never receive the null below.
            System.exit(0);
            return null;
        }
    }




}
