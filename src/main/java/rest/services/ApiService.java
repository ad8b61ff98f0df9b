/*
 * Sends requests to the REST API of one ExecutionMode over HttpURLConnection: the constructor
 * resolves its base URL and login, authenticate trades Basic credentials for a session token, and
 * postPrescription posts the XML of I_POSTOF.TXT with that token as a Bearer header. Both calls
 * pass the server's reply, success or error body alike, through readAnswer and writeOutput into
 * O_POSTOF.TXT, which keeps only the latest answer.
 */
package rest.services;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import rest.MojDoktorMain;
import rest.enums.ExecutionMode;

public class ApiService {

    /**
     * Absolute on Windows; elsewhere these are relative paths resolved against the working
     * directory.
     */
    private static final String INPUT_FILE = "C:/IZIS/I_POSTOF.TXT";
    private static final String OUTPUT_FILE = "C:/IZIS/O_POSTOF.TXT";

    private final String baseUrl;
    private final String username;
    private final String password;

    public ApiService(ExecutionMode mode) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = ApiService.class.getResourceAsStream("/api.properties")) {
            settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        // For STAGING this reads staging.url, staging.username and staging.password.
        String prefix = mode.name().toLowerCase() + ".";
        baseUrl = setting(settings, prefix + "url");
        username = setting(settings, prefix + "username");
        password = setting(settings, prefix + "password");
    }

    // Logs in with HTTP Basic credentials and returns the session token; a refusal ends the program
    public String authenticate() throws IOException {
        String credentials = Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        HttpURLConnection con = post("/authenticate", "Basic " + credentials, null);
        String answer = readAnswer(con);
        // Any status but 200, even another 2xx, counts as a refusal; the answer is written first
        // so O_POSTOF.TXT carries the server's reason, and the JVM then ends with status 0.
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            writeOutput(answer);
            System.exit(0);
        }
        return answer;
    }

    // Posts the prescription in I_POSTOF.TXT and writes the server's answer into O_POSTOF.TXT
    public void postPrescription(String sessionToken) throws IOException {
        String prescription = MojDoktorMain.readFile(INPUT_FILE);
        HttpURLConnection con = post("/prescriptions", "Bearer " + sessionToken, prescription);
        writeOutput(readAnswer(con));
    }

    private static String setting(Properties settings, String key) {
        // A system property with the same key, e.g. -Dstaging.url=..., wins over the file; a key
        // found in neither gives null.
        return System.getProperty(key, settings.getProperty(key));
    }

    private HttpURLConnection post(String path, String authorization, String xml) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Authorization", authorization);
        con.setDoOutput(true);
        if (xml != null) {
            con.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
        }
        // The stream is opened even without a body, so the login POST goes out with an empty body.
        try (OutputStream out = con.getOutputStream()) {
            if (xml != null) {
                out.write(xml.getBytes(StandardCharsets.UTF_8));
            }
        }
        return con;
    }

    // The answer body: the success body, or for an error status the server's error body
    private static String readAnswer(HttpURLConnection con) throws IOException {
        // getErrorStream gives null when there is no error body; that becomes an empty answer.
        InputStream in = con.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST
                ? con.getErrorStream() : con.getInputStream();
        if (in == null) {
            return "";
        }
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void writeOutput(String answer) throws IOException {
        // Creates or truncates the file on each call; println adds a line separator after the
        // answer.
        try (PrintWriter out = new PrintWriter(new File(OUTPUT_FILE), StandardCharsets.UTF_8)) {
            out.println(answer);
        }
    }
}
