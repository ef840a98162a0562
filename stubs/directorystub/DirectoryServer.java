// Stand-in for the podcast directory that the app asks (https://itunes.apple.com/search?media=podcast&term=T):
// an HTTPS server on 127.0.0.1:443 that matches T against a catalogue file and serves the catalogue's feeds, artwork
// and episodes under /feeds/. The app reaches it through stubs/hosts (-Djdk.net.hosts.file) and the key store that
// build/link.sh makes (-Djavax.net.ssl.trustStore, also the server's key). Catalogue: {"podcasts": [{"name", "author",
// "feed", "artwork"}]}, feed and artwork being file names in the catalogue's folder (or absolute URLs).
package directorystub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectoryServer {
    private static final String FEEDS = "/feeds/";
    private static DirectoryServer running;

    private final File folder;
    private final JSONArray podcasts;
    private final HttpsServer server;

    /** Starts the directory on port 443 with the given catalogue, stopping one started before. */
    public static synchronized DirectoryServer start(File catalogue) throws Exception {
        if (running != null)
            running.stop();
        running = new DirectoryServer(catalogue);
        return running;
    }

    public static void main(String[] args) throws Exception {
        String catalogue = System.getProperty("directory.catalogue", "stubs/directory/catalogue.json");
        start(new File(args.length > 0 ? args[0] : catalogue));
        System.out.println("podcast directory stand-in listening on https://127.0.0.1:443");
    }

    private DirectoryServer(File catalogue) throws Exception {
        folder = catalogue.getAbsoluteFile().getParentFile();
        podcasts = new JSONObject(Files.readString(catalogue.toPath())).getJSONArray("podcasts");
        // The key store of build/link.sh is also the JVM's trust store: the server finds it through the same settings.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        String store = System.getProperty("javax.net.ssl.trustStore", "target/directory-stub.p12");
        KeyStore keys = KeyStore.getInstance(new File(store), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        // The first provider's TLS: the JDK's own TLS cannot start once Robolectric has put Conscrypt first.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/search", this::search);
        server.createContext(FEEDS, this::serveFile);
        server.start();
    }

    public void stop() {
        synchronized (DirectoryServer.class) {
            server.stop(0);
            if (running == this)
                running = null;
        }
    }

    /** Every word of the term must occur in the podcast's name or author, ignoring case; a blank term finds nothing. */
    private void search(HttpExchange exchange) throws IOException {
        String term = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&"))
            if (pair.startsWith("term="))
                term = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
        String[] words = term.trim().toLowerCase(Locale.ROOT).split("\\s+");
        try {
            JSONArray results = new JSONArray();
            for (int i = 0; i < podcasts.length() && !words[0].isEmpty(); i++) {
                JSONObject podcast = podcasts.getJSONObject(i);
                String text = (podcast.getString("name") + "\n" + podcast.getString("author")).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String word : words)
                    all &= text.contains(word);
                if (all)
                    results.put(new JSONObject().put("trackName", podcast.getString("name"))
                            .put("artistName", podcast.getString("author"))
                            .put("feedUrl", url(podcast.getString("feed")))
                            .put("artworkUrl100", url(podcast.optString("artwork"))));
            }
            String json = new JSONObject().put("resultCount", results.length()).put("results", results).toString();
            // Non-ASCII characters escaped: the app reads the answer in the platform's charset.
            StringBuilder ascii = new StringBuilder();
            for (char c : json.toCharArray())
                ascii.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
            send(exchange, 200, "application/json", ascii.toString().getBytes(StandardCharsets.US_ASCII));
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", ("bad catalogue: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String url(String file) {
        return file.isEmpty() || file.contains("://") ? file : "https://localhost" + FEEDS + file;
    }

    /** /feeds/NAME: the file NAME of the catalogue's folder (no sub folders). */
    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring(FEEDS.length()));
        if (!file.isFile() || !folder.equals(file.getParentFile()))
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else try (FileInputStream in = new FileInputStream(file)) {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            send(exchange, 200, type == null ? "application/octet-stream" : type, in.readAllBytes());
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
