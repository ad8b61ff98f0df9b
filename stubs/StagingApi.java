// Stand-in for the staging REST API server, which can't be had here: an HTTPS server on localhost that
// logs users in and stores prescriptions in memory, enough for rest.MojDoktorMain to run against it.
// Run: java stubs/StagingApi.java [port] [user] [password] [truststore]   (defaults match src/main/resources/api.properties)
// At start it makes a self-signed certificate for localhost with the JDK's keytool in a temporary keystore, and
// writes the certificate alone into a PKCS12 trust store (password changeit) for the program to trust it.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

public class StagingApi {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    private static final Map<Integer, String> PRESCRIPTIONS = new ConcurrentHashMap<>();
    private static final AtomicInteger LAST_ID = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        String user = args.length > 1 ? args[1] : "doktor";
        String password = args.length > 2 ? args[2] : "staging";
        Path trustStore = args.length > 3 ? Path.of(args[3])
                : Path.of(System.getProperty("java.io.tmpdir"), "staging-api-truststore.p12");

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext(trustStore)));
        String basic = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server.createContext("/authenticate", exchange -> {
            if (!basic.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, error("Unauthorized", "Wrong user name or password"));
                return;
            }
            String token = new BigInteger(130, RANDOM).toString(32);
            TOKENS.add(token);
            answer(exchange, 200, token);
        });
        server.createContext("/prescriptions", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.startsWith("Bearer ")
                    || !TOKENS.contains(authorization.substring("Bearer ".length()))) {
                answer(exchange, 401, error("Unauthorized", "Unknown session token"));
                return;
            }
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            try {
                SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(body), new DefaultHandler());
            } catch (Exception e) {
                answer(exchange, 400, error("Bad Request", "The prescription is empty or not well-formed XML"));
                return;
            }
            int id = LAST_ID.incrementAndGet();
            PRESCRIPTIONS.put(id, new String(body, StandardCharsets.UTF_8));
            answer(exchange, 201, "<prescription><id>" + id + "</id><status>Created</status></prescription>");
        });
        server.start();
        System.out.println("Staging API stand-in listening on https://localhost:" + port + ", its certificate in trust store "
                + trustStore.toAbsolutePath() + " (password changeit)");
    }

    private static SSLContext selfSignedContext(Path trustStore) throws Exception {
        char[] storePassword = new BigInteger(80, RANDOM).toString(32).toCharArray();
        Path store = Files.createTempFile("staging-api", ".p12");
        Files.delete(store);
        try {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "30",
                    "-storetype", "PKCS12", "-keystore", store.toString(),
                    "-storepass", new String(storePassword))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool could not make the certificate");
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                keyStore.load(in, storePassword);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, storePassword);
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("localhost", keyStore.getCertificate("localhost"));
            try (OutputStream out = Files.newOutputStream(trustStore)) {
                trusted.store(out, "changeit".toCharArray());
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } finally {
            Files.deleteIfExists(store);
        }
    }

    private static String error(String status, String message) {
        return "<error><status>" + status + "</status><message>" + message + "</message></error>";
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "text/plain" : "application/xml");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
    }
}
