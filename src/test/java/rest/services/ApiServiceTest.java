/*
 * Starts the stubs/StagingApi.java server once in its own JVM on a free port, then launches
 * rest.MojDoktorMain from target/classes as a fresh process per case and reads back the file it
 * wrote. Each run points staging.url at the stub's port and javax.net.ssl.trustStore at the PKCS12
 * file the stub writes, so the stub's self-signed certificate is trusted.
 */
package rest.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Runs the program as a user does: rest.MojDoktorMain in a folder that holds C:/IZIS/, against the stub server
public class ApiServiceTest {

    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    private static Process stub;
    private static int port;
    private static Path trustStore;

    @BeforeClass
    public static void startStub() throws Exception {
        // The socket is closed at once so the stub can bind the port it found free.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File log = Files.createTempFile("stub", ".log").toFile();
        trustStore = Files.createTempFile("trust", ".p12");
        stub = new ProcessBuilder(JAVA, "stubs/StagingApi.java", String.valueOf(port), "doktor", "staging",
                trustStore.toString())
                .redirectErrorStream(true).redirectOutput(log).start();
        // Waits up to 60 seconds for the stub's listening line, failing early if the stub exits.
        for (int i = 0; i < 600 && !Files.readString(log.toPath()).contains("listening"); i++) {
            assertTrue("the stub ended: " + Files.readString(log.toPath()), stub.isAlive());
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    // Runs the program in a new folder, with I_POSTOF.TXT holding prescription (none where null), trusting the stub's
    // certificate, and returns O_POSTOF.TXT (null where it wasn't written)
    private static String run(String prescription, String... properties) throws Exception {
        // Where C:/IZIS is a relative path it lands in the new temporary folder, which becomes the
        // program's working directory.
        Path izis = Files.createDirectories(Files.createTempDirectory("run").resolve("C:/IZIS"));
        if (prescription != null) {
            Files.writeString(izis.resolve("I_POSTOF.TXT"), prescription);
        }
        ProcessBuilder builder = new ProcessBuilder(JAVA, "-cp", new File("target/classes").getAbsolutePath(),
                "-Dstaging.url=https://localhost:" + port, "-Djavax.net.ssl.trustStore=" + trustStore,
                "-Djavax.net.ssl.trustStorePassword=changeit");
        // Extra properties follow the defaults, so a repeated key such as the trust store replaces
        // the default.
        for (String property : properties) {
            builder.command().add(property);
        }
        builder.command().add("rest.MojDoktorMain");
        Process program = builder.directory(izis.getParent().getParent().toFile()).inheritIO().start();
        assertTrue(program.waitFor(60, TimeUnit.SECONDS));
        Path answer = izis.resolve("O_POSTOF.TXT");
        return Files.exists(answer) ? Files.readString(answer, StandardCharsets.UTF_8).trim() : null;
    }

    @Test
    public void postsPrescriptionsAndWritesTheServersAnswer() throws Exception {
        // Only this test stores prescriptions, so the ids are 1 and 2 in whatever order JUnit runs
        // the tests.
        assertTrue(run("<recept><lijek>\u010cajna</lijek></recept>").contains("<id>1</id>"));
        assertTrue(run("<recept><lijek>Aspirin</lijek></recept>").contains("<id>2</id>"));
    }

    @Test
    public void writesTheErrorsOfAFailedPost() throws Exception {
        assertTrue(run("<recept/>", "-Dstaging.password=wrong").startsWith("<error><status>Unauthorized</status>"));
        // The stub never answers Not Found, so this error is made by the program itself, here with
        // no input file.
        assertEquals("<error><status>Not Found</status><message>NEMA C:/IZIS/I_POSTOF.TXT !</message></error>",
                run(null));
        // An empty body fails the stub's XML parse and gets a 400.
        assertTrue(run("").startsWith("<error><status>Bad Request</status>"));
    }

    @Test
    public void postsNothingToAServerWhoseCertificateItDoesNotTrust() throws Exception {
        Path jdkTrustStore = Path.of(System.getProperty("java.home"), "lib", "security", "cacerts");
        // The JDK's own cacerts lacks the stub's certificate, so the handshake fails and no answer
        // file is expected.
        assertNull(run("<recept/>", "-Djavax.net.ssl.trustStore=" + jdkTrustStore));
    }
}
