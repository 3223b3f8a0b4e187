// Stand-in for the update server that AppUpdater.ENDPOINT names (https://updates.example), which cannot be had here.
package example.updates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves one release over HTTPS on 127.0.0.1:443, with the certificate in the given PKCS12 store:
 * GET /api/v1/updates/android?versionCode=N&amp;sdkInt=M answers the release manifest, whose size
 * and SHA-256 are computed from the APK's bytes at each request, and the download URL it names
 * serves those bytes. Anything else is 404.
 */
public final class UpdateServer implements AutoCloseable {
    private final HttpsServer server;
    private final File apk;
    private final String packageId;
    private final String versionName;
    private final long versionCode;
    private final int minSdk;
    private final List<String> notes;
    private final String download;

    public UpdateServer(File apk, String packageId, String versionName, long versionCode, int minSdk,
            List<String> notes, File keyStore, char[] password) throws Exception {
        this.apk = apk;
        this.packageId = packageId;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.minSdk = minSdk;
        this.notes = notes;
        download = "/downloads/trainer-" + versionName + "-" + versionCode + ".apk";
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keyStore)) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equals(exchange.getRequestMethod())) send(exchange, 404, "text/plain", new byte[0]);
            else if ("/api/v1/updates/android".equals(path)) send(exchange, 200, "application/json", manifest(exchange));
            else if (download.equals(path)) send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
            else send(exchange, 404, "text/plain", new byte[0]);
        } catch (Exception exception) {
            send(exchange, 404, "text/plain", new byte[0]);
        } finally {
            exchange.close();
        }
    }

    private byte[] manifest(HttpExchange exchange) throws Exception {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getQuery().split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        long installed = Long.parseLong(query.get("versionCode"));
        int sdkInt = Integer.parseInt(query.get("sdkInt"));
        byte[] bytes = Files.readAllBytes(apk.toPath());
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", b & 0xff));
        JSONObject latest = new JSONObject()
                .put("packageId", packageId)
                .put("versionName", versionName)
                .put("versionCode", versionCode)
                .put("minSdk", minSdk)
                .put("sizeBytes", bytes.length)
                .put("sha256", sha.toString())
                .put("downloadUrl", "https://updates.example" + download)
                .put("notes", new JSONArray(notes));
        return new JSONObject()
                .put("updateAvailable", versionCode > installed && sdkInt >= minSdk)
                .put("latest", latest)
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    @Override public void close() {
        server.stop(0);
    }
}
