/*
 * Checks the two file readers and the two character mappers of MojDoktorMain against small inputs.
 */
package rest;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MojDoktorMainTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call makes a new file in the rule's folder, which is removed after each test.
     */
    private String write(byte[] content) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), content);
        return file.getPath();
    }

    @Test
    public void readFileJoinsTheLinesWithNewLines() throws Exception {
        // A CRLF becomes LF, and the last line gets a newline though the input has none.
        assertEquals("first\nsecond\n", MojDoktorMain.readFile(write("first\r\nsecond".getBytes("UTF-8"))));
    }

    @Test
    public void readFileStringDecodesYusciiAndUtf8Letters() throws Exception {
        // The first line's punctuation is expected to come back as letters, while the second line,
        // already holding those letters in UTF-8, passes through unchanged.
        String file = write("@[\\]^ `{|}~\r\n\u010c\u0106\u0110\u0160\u017dWAY, \u010d\u0107\u0111\u0161\u017e\n".getBytes("UTF-8"));
        assertEquals("\u017d\u0160\u0110\u0106\u010c \u017e\u0161\u0111\u0107\u010d\n\u010c\u0106\u0110\u0160\u017dWAY, \u010d\u0107\u0111\u0161\u017e\n",
                MojDoktorMain.readFileString(file));
    }

    @Test
    public void vratislovo2MapsHexCodes() {
        assertEquals("W", MojDoktorMain.vratislovo2("57"));
        assertEquals("Y", MojDoktorMain.vratislovo2("59"));
        assertEquals("\u0160", MojDoktorMain.vratislovo2("5b"));
        // ffffffa0 is the int hex form of the byte -96, and it maps like 5b.
        assertEquals("\u0160", MojDoktorMain.vratislovo2("ffffffa0"));
        assertEquals("", MojDoktorMain.vratislovo2("20"));
    }

    @Test
    public void vratislovoMapsSignedBytes() {
        assertEquals("A", MojDoktorMain.vratislovo(65));
        assertEquals("\u0160", MojDoktorMain.vratislovo(-96));
        assertEquals("", MojDoktorMain.vratislovo(32));
    }
}
