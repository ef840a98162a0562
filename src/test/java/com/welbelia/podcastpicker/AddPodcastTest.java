/*
 * Tests the welcome screen on first launch and subscribing by typing a feed URL, driving
 * MainActivity and AddPodcastActivity under Robolectric. Tests read the Intents these screens
 * start and check the stored podcasts with Podcast.find. Subscribing runs in the background, and
 * the add screen finishing is the sign it is done, so each add waits for that before querying. The
 * redirect test runs its own HttpServer and a directory stub, and stops both in finally even when
 * an assertion fails.
 */
package com.welbelia.podcastpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.welbelia.podcastpicker.model.Podcast;
import com.welbelia.podcastpicker.model.PodcastCache;

import directorystub.DirectoryServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** J1 the welcome screen, J3 adding a podcast by its feed URL. */
public class AddPodcastTest extends AppTestBase {

    @Test
    public void welcomeScreenLeadsToSearchTabAndShowsOnlyOnFirstLaunch() {
        // On a first launch the welcome layout is shown.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.welcome_layout).getVisibility());

        main.findViewById(R.id.find_podcasts_button).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AddPodcastActivity.class.getName(), next.getComponent().getClassName());
        // The button opens the add screen on tab 0. The default of -1 makes a missing extra fail
        // the check.
        assertEquals(0, next.getIntExtra("tab_idx", -1));

        // A second launch in the same test finds the first launch already recorded and hides the
        // welcome layout.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.welcome_layout).getVisibility());
    }

    @Test
    public void feedUrlSubscribesThePodcast() {
        // A null enclosure gives an item without media, and the feed still subscribes.
        String url = serve("/feed.xml", rss("Garden Hour", "Ann Green",
                new String[]{"Roses", "g-1", null, "Mon, 2 Jan 2023 10:00:00 +0000"}));
        // Tab 1 is the feed-URL tab that holds feedUrlText and addButton.
        ActivityController<AddPodcastActivity> add = Robolectric.buildActivity(AddPodcastActivity.class,
                new Intent().putExtra("tab_idx", 1)).setup();
        ((EditText) add.get().findViewById(R.id.feedUrlText)).setText(url);
        add.get().findViewById(R.id.addButton).performClick();

        await(() -> add.get().isFinishing());
        // "1" selects subscribed podcasts only, and exactly one is expected.
        List<Podcast> subscribed = Podcast.find(Podcast.class, "SUBSCRIBED = ?", "1");
        assertEquals(1, subscribed.size());
        assertEquals("Garden Hour", subscribed.get(0).name);
    }

    @Test
    public void redirectedFeedUrlSubscribesThePodcast() throws Exception {
        byte[] feed = rss("Garden Hour", "Ann Green",
                new String[]{"Roses", "g-1", null, "Mon, 2 Jan 2023 10:00:00 +0000"}).getBytes(StandardCharsets.UTF_8);
        // the old address moved for good to a relative location; the temporary one points to https
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Only /new.xml serves the feed. Every other path redirects, so a request that follows no
        // redirect never gets the feed.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/new.xml")) {
                exchange.sendResponseHeaders(200, feed.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(feed);
                }
            } else {
                // /old.xml gets a relative Location, which the client has to resolve against the
                // base URL. Every other path points to an absolute https address.
                exchange.getResponseHeaders().add("Location",
                        path.equals("/old.xml") ? "/new.xml" : "https://localhost/feeds/cafe-science.xml");
                // 308 is a permanent redirect and 307 a temporary one. A length of -1 sends
                // headers with no body.
                exchange.sendResponseHeaders(path.equals("/old.xml") ? 308 : 307, -1);
            }
            exchange.close();
        });
        server.start();
        DirectoryServer directory = DirectoryServer.start(new File("stubs/directory/catalogue.json"));
        try {
            // Port 0 made the system choose a free port, read back here to build the URLs.
            String base = "http://localhost:" + server.getAddress().getPort();
            ActivityController<AddPodcastActivity> add = Robolectric.buildActivity(AddPodcastActivity.class,
                    new Intent().putExtra("tab_idx", 1)).setup();
            ((EditText) add.get().findViewById(R.id.feedUrlText)).setText(base + "/old.xml");
            add.get().findViewById(R.id.addButton).performClick();
            await(() -> add.get().isFinishing());
            // After the permanent 308, the podcast is stored under the resolved target, base +
            // "/new.xml", not the address that was typed.
            assertEquals("Garden Hour", Podcast.find(Podcast.class, "FEED_URL = ?", base + "/new.xml").get(0).name);

            // For the temporary 307, subscribeByFeedUrl looks the podcast up by the URL typed, so
            // the stored feed URL stays /moved.xml. The name comes from the feed reached behind
            // the https location.
            assertEquals("Café Science", subscribeByFeedUrl(base + "/moved.xml").name);
        } finally {
            // The stub and the server are stopped even on failure, so their ports and threads do
            // not outlive the test.
            directory.stop();
            server.stop(0);
        }
    }
}
