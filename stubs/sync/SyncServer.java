// A stand-in for the lesson site's sync endpoint, https://www.lessons.example/theta/sync/, which
// can't be had here. It is not that server: it takes a form POST of "sync-data=ENTRY;ENTRY..."
// (each entry "code:data", the value URL-encoded as UTF-8), appends every entry it gets to a
// file, one a line, and answers "Success" once they are kept; a body without sync-data gets an
// error text.
// Its key pair (server.p12) is for www.lessons.example; truststore.p12 holds its certificate and
// the hosts file maps the name to 127.0.0.1, both given to the tests' JVM by pom.xml.
// Run from the project's root: java stubs/sync/SyncServer.java [port [file]]
// (default 443 and target/sync-received.txt).
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.Arrays;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SyncServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        Path kept = Paths.get(args.length > 1 ? args[1] : "target/sync-received.txt");
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("stubs/sync/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/theta/sync/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = 200;
            String reply = "Success";
            if (exchange.getRequestMethod().equals("POST") && body.startsWith("sync-data=")) {
                // Entries are joined with ";", which their data may hold too: "…:data:application/json;base64,…".
                String[] entries = URLDecoder.decode(body.substring("sync-data=".length()), StandardCharsets.UTF_8)
                        .split(";(?!base64,)");
                Files.createDirectories(kept.toAbsolutePath().getParent());
                Files.write(kept, Arrays.asList(entries), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } else {
                status = 400;
                reply = "Error: no sync-data in the request";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("sync stand-in on https://127.0.0.1:" + port + "/theta/sync/, keeping entries in " + kept);
    }
}
