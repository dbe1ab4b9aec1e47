/*
 * Stand-in for SIGNAL's update server (the host behind Updater.MANIFEST_URL), for local runs only.
 * It serves over HTTPS the manifest at /api/versions.php and the APK it names, computing version,
 * url, sha256 and size from the APK file and the version given when it starts.
 *
 * java stubs/UpdateServer.java APK VERSION KEYSTORE.p12 PASSWORD [PORT]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        Path apk = Path.of(args[0]);
        String version = args[1];
        char[] password = args[3].toCharArray();
        int port = args.length > 4 ? Integer.parseInt(args[4]) : 443;

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[2])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        String apkPath = "/download/" + apk.getFileName();
        byte[] bytes = Files.readAllBytes(apk);
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        server.createContext("/api/versions.php", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String manifest = "{\"latest\": {\"version\": \"" + version.replace("\"", "\\\"") + "\", "
                + "\"url\": \"https://" + host + apkPath + "\", \"sha256\": \"" + sha256 + "\", "
                + "\"size\": " + bytes.length + ", \"notes\": \"Сборка " + apk.getFileName() + "\"}}";
            send(exchange, "application/json; charset=utf-8", manifest.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext(apkPath, exchange ->
            send(exchange, "application/vnd.android.package-archive", bytes));
        server.start();
        System.out.println("Update server on https://127.0.0.1:" + port + ", version " + version + ", " + apk);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws java.io.IOException {
        boolean found = exchange.getRequestURI().getPath().equals(exchange.getHttpContext().getPath());
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (found) out.write(body);
        }
    }
}
