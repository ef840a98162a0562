package com.welbelia.podcastpicker;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.sun.net.httpserver.HttpServer;
import com.welbelia.podcastpicker.model.Podcast;
import com.welbelia.podcastpicker.model.PodcastDownloadManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the device's part that Robolectric only records (a web server on this machine for feeds,
 * media and OPML, the system DownloadManager moving bytes, the network, free space, a Play purchase), and a way to
 * let the app's background work and main looper run. Each test class runs in its own JVM (surefire), and the app's
 * singletons are dropped after each test so that the next test's PodcastPickerApp starts them anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    private static HttpServer server;
    private static final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private static final Map<String, Integer> statuses = new ConcurrentHashMap<>();

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Serves body at path (e.g. "/feed.xml") from this machine's web server; returns its URL. */
    protected static String serve(String path, byte[] body) {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", exchange -> {
                String p = exchange.getRequestURI().getPath();
                byte[] bytes = served.get(p);
                int status = bytes == null ? 404 : statuses.getOrDefault(p, 200);
                if (status == 401) {
                    exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"podcasts\"");
                    String auth = exchange.getRequestHeaders().getFirst("Authorization");
                    String expected = "Basic " + java.util.Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
                    if (expected.equals(auth)) {
                        status = 200;
                    }
                }
                if (status != 200) {
                    exchange.sendResponseHeaders(status, -1);
                } else {
                    exchange.sendResponseHeaders(200, bytes.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(bytes);
                    }
                }
                exchange.close();
            });
            server.start();
        }
        served.put(path, body);
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    protected static String serve(String path, String body) {
        return serve(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers path with this HTTP status; 401 asks for Basic credentials user / secret. */
    protected static void status(String path, int status) {
        statuses.put(path, status);
    }

    /** An RSS 2.0 feed; each item is {title, guid, enclosure url, pubDate} (the enclosure may be null). */
    protected static String rss(String title, String author, String[]... items) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>" + title + "</title><itunes:author>" + author + "</itunes:author>"
                + "<description>About " + title + "</description><link>http://localhost/</link>");
        for (String[] item : items) {
            sb.append("<item><title>").append(item[0]).append("</title><guid>").append(item[1]).append("</guid>")
              .append("<pubDate>").append(item[3]).append("</pubDate><description>Notes of ").append(item[0]).append("</description>");
            if (item[2] != null) {
                sb.append("<enclosure url=\"").append(item[2]).append("\" length=\"1000\" type=\"audio/mpeg\"/>");
            }
            sb.append("</item>");
        }
        return sb.append("</channel></rss>").toString();
    }

    /** Subscribes to the feed at url through the feed-URL tab, as a user does (J3); returns the podcast. */
    protected static Podcast subscribeByFeedUrl(String url) {
        ActivityController<AddPodcastActivity> add = Robolectric.buildActivity(AddPodcastActivity.class,
                new Intent().putExtra("tab_idx", 1)).setup();
        ((EditText) add.get().findViewById(R.id.feedUrlText)).setText(url);
        add.get().findViewById(R.id.addButton).performClick();
        await(() -> add.get().isFinishing());
        return Podcast.find(Podcast.class, "FEED_URL = ?", url).get(0);
    }

    /** Runs the main looper and waits for the app's background work until done holds (at most 10 s). */
    protected static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Lets the main looper and background work settle for a moment, for when nothing visible is to wait for. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() > end);
    }

    /** Sets the active network: offline (null type), Wi-Fi or mobile. */
    protected void network(Integer type) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Mounts external storage with this many free megabytes. */
    protected static void freeSpaceMb(long mb) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), (int) (mb * 2 + 10), (int) (mb * 256), (int) (mb * 256));
    }

    /**
     * Does what the system DownloadManager would: fetches each pending request's URI into its destination, marks it
     * successful and sends ACTION_DOWNLOAD_COMPLETE. Returns how many it completed.
     */
    protected int completeDownloads() throws Exception {
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(dm);
        int done = 0;
        for (long id = 0; id <= shadow.getRequestCount() + 1; id++) {
            DownloadManager.Request request = shadow.getRequest(id);
            if (request == null || shadowOf(request).getStatus() == DownloadManager.STATUS_SUCCESSFUL) {
                continue;
            }
            File target = new File(shadowOf(request).getDestination().getPath());
            target.getParentFile().mkdirs();
            try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
                Files.write(target.toPath(), in.readAllBytes());
            }
            shadowOf(request).setTotalSize(target.length());
            shadowOf(request).setBytesSoFar(target.length());
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            done++;
        }
        shadowOf(getMainLooper()).idle();
        return done;
    }

    /** Makes the Pro purchase as Play would report it to the app's purchase listener. */
    protected static void buyPro() throws Exception {
        Purchase purchase = new Purchase("{\"productId\":\"podcast_picker_pro\",\"purchaseState\":1,"
                + "\"purchaseToken\":\"token-1\",\"acknowledged\":false}", "signature");
        PodcastPickerApp.getIAB().onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(purchase));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The system's part in binding: creates MediaPlayerService and hands its binder to whoever binds to it (Robolectric
     * otherwise connects bindService callers with a null binder).
     */
    public static void connectServices(Application app) {
        ServiceController<MediaPlayerService> controller = Robolectric.buildService(MediaPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
                controller.get().new MediaPlayerBinder());
        // the service binds to itself while it is created
        controller.create();
    }

    @Before
    public void startHost() {
        connectServices(app());
        network(ConnectivityManager.TYPE_WIFI);
        freeSpaceMb(4000);
    }

    /** Drops the app's singletons, so the next test's application starts them anew. */
    @After
    public void dropSingletons() throws Exception {
        for (String name : new String[]{"model.DataModel", "model.PlaylistManager", "model.PodcastPlayer",
                "model.PodcastCache", "model.PodcastEpisodeCache", "model.SleepTimer", "model.Helpers", "MediaPlayerService", "privacymanager.PrivacyManager"}) {
            // the caches keep their maps in static fields of another type: their own invalidate() empties them
            Class<?> type = Class.forName(name.startsWith("privacymanager")
                    ? "com.welbelia." + name : "com.welbelia.podcastpicker." + name);
            for (Field field : type.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == type
                        && !java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // the download manager stays, for the application's onTerminate to unregister its receiver; its queue goes
        PodcastDownloadManager downloads = PodcastDownloadManager.getInstance();
        for (String name : new String[]{"pendingDownloads", "lastDownloads"}) {
            Field field = PodcastDownloadManager.class.getDeclaredField(name);
            field.setAccessible(true);
            ((java.util.Collection<?>) field.get(downloads)).clear();
        }
        downloads.setAlertContext(null);
        // screens left open by this test observe it
        downloads.deleteObservers();
        com.welbelia.podcastpicker.model.PodcastCache.invalidate();
        com.welbelia.podcastpicker.model.PodcastEpisodeCache.invalidate();
        served.clear();
        statuses.clear();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }
}
