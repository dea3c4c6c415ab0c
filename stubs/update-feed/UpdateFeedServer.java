// Update feed stand-in: a small HTTPS server for the update check's feed host, which cannot be had
// here. It serves the update.json of the folder it is given, at the feed's path, with the key that
// make-keys.sh made. Run it inside the LAN stand-in:
//   nsenter -t <java pid> -n java stubs/update-feed/UpdateFeedServer.java <folder> [target/update-stub/server.p12]
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateFeedServer {
    static final String FEED_PATH = "/castin/android/stable/update.json";

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[0]);
        String keystore = args.length > 1 ? args[1] : "target/update-stub/server.p12";
        char[] password = "castin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            Path file = folder.resolve("update.json");
            boolean found = exchange.getRequestURI().getPath().equals(FEED_PATH) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : "Not Found".getBytes();
            exchange.getResponseHeaders().set("Content-Type", found ? "application/json" : "text/plain");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Update feed serving " + folder.resolve("update.json").toAbsolutePath() + " on https://updates.castin-host.example" + FEED_PATH);
    }
}
