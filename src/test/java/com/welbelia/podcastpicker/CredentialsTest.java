/*
 * Drives AddPodcastActivity against feeds that answer 401 and checks the credentials dialog loop,
 * how the credentials are stored, that they reach no other host, and the Digest answers. Feeds
 * served by the base class get a 401 status set per path, while the Digest and foreign-logo tests
 * run their own HttpServer on a free port and decide in its handler whether to accept a request.
 * credentialsDialog waits for a newly shown dialog, logIn fills it in and submits it, and
 * subscribed or a FEED_URL query confirms the result in the database.
 */
package com.welbelia.podcastpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welbelia.podcastpicker.model.AuthenticationInfo;
import com.welbelia.podcastpicker.model.Podcast;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** J4 password-protected feeds: the credentials dialog (Basic, Digest), cancel, a wrong password, stored credentials. */
public class CredentialsTest extends AppTestBase {

    private static final String[] ITEM = {"Welcome", "m-1", "http://localhost/m1.mp3", "Mon, 2 Jan 2023 10:00:00 +0000"};

    private static AddPodcastActivity addFeed(String url) {
        // tab_idx 1 selects the tab whose feedUrlText and addButton are used below.
        AddPodcastActivity add = Robolectric.buildActivity(AddPodcastActivity.class,
                new Intent().putExtra("tab_idx", 1)).setup().get();
        ((EditText) add.findViewById(R.id.feedUrlText)).setText(url);
        add.findViewById(R.id.addButton).performClick();
        return add;
    }

    /** Waits for a credentials dialog other than the previous one. */
    private static Dialog credentialsDialog(Dialog previous) {
        // Comparing with previous keeps a retry from returning the dialog already answered, and
        // isShowing skips one that is not on screen.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void logIn(Dialog dialog, String user, String password) {
        ((EditText) dialog.findViewById(R.id.usernameEditText)).setText(user);
        ((EditText) dialog.findViewById(R.id.passwordEditText)).setText(password);
        dialog.findViewById(R.id.loginButton).performClick();
    }

    private static List<Podcast> subscribed() {
        return Podcast.find(Podcast.class, "SUBSCRIBED = ?", "1");
    }

    @Test
    public void protectedFeedAsksForCredentialsAndKeepsThemEncrypted() {
        String url = serve("/private.xml", rss("Members Only", "The Club", ITEM));
        // The feed path answers 401, which makes the add screen ask for credentials.
        status("/private.xml", 401);

        // a wrong password asks again; cancel closes the screen without an error dialog
        AddPodcastActivity first = addFeed(url);
        Dialog asked = credentialsDialog(null);
        assertEquals(first.getString(R.string.request_username_password, url),
                ((TextView) asked.findViewById(R.id.request_username_password)).getText().toString());
        logIn(asked, "user", "wrong");
        // A wrong password brings a new dialog rather than an error.
        Dialog again = credentialsDialog(asked);
        again.findViewById(R.id.cancelButton).performClick();
        await(first::isFinishing);
        // Cancelling shows no alert dialog and subscribes nothing.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(subscribed().isEmpty());

        AddPodcastActivity second = addFeed(url);
        // Passing the cancelled dialog as previous makes the wait skip it and find the second
        // screen's dialog.
        logIn(credentialsDialog(again), "user", "secret");
        await(second::isFinishing);
        List<Podcast> podcasts = subscribed();
        assertEquals(1, podcasts.size());
        assertEquals("Members Only", podcasts.get(0).name);

        AuthenticationInfo stored = AuthenticationInfo.find(AuthenticationInfo.class, "PODCAST_ID = ?",
                String.valueOf(podcasts.get(0).getId())).get(0);
        assertEquals("user", stored.getUsername());
        assertEquals("secret", stored.getPassword());
        // Reads the table directly, around the model, to see the bytes actually stored: the model
        // returns "user" and "secret" but neither appears in the raw columns.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("podcasts.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor row = db.rawQuery("SELECT USERNAME, PASSWORD FROM authinfo WHERE PODCAST_ID = ?",
                new String[]{String.valueOf(podcasts.get(0).getId())})) {
            assertTrue(row.moveToFirst());
            assertFalse(row.getString(0).contains("user"));
            assertFalse(row.getString(1).contains("secret"));
        } finally {
            db.close();
        }
    }

    @Test
    public void aPodcastsPasswordGoesToNoOtherServer() throws Exception {
        // one podcast's logo is on a server that asks for credentials that the user never gave for it
        List<String> sentToOther = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, read back through getAddress().
        HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        other.createContext("/", exchange -> {
            // String.valueOf turns a missing header into "null", so a list of only "null" means no
            // request carried credentials.
            sentToOther.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"images\"");
            // Length -1 sends no body; every request gets a Basic challenge, which invites the app
            // to answer with any credentials it holds.
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        other.start();
        try {
            subscribeByFeedUrl(serve("/open.xml", withLogo(rss("Open Air", "Walker", ITEM),
                    "http://localhost:" + other.getAddress().getPort() + "/open.png")));
            String url = serve("/private.xml", withLogo(rss("Members Only", "The Club", ITEM),
                    serve("/private.png", Files.readAllBytes(Paths.get("stubs/directory/cafe-science.png")))));
            status("/private.xml", 401);
            // Both the protected feed and its logo demand credentials, so the podcast's
            // credentials are in use while the other logo is fetched.
            status("/private.png", 401);
            AddPodcastActivity add = addFeed(url);
            logIn(credentialsDialog(null), "user", "secret");
            await(add::isFinishing);

            // the podcast list fetches both logos, the protected one with its podcast's credentials
            Robolectric.buildActivity(MainActivity.class).setup();
            // Waits for several requests, so any retry after a challenge is among those checked.
            await(() -> sentToOther.size() >= 5);
            assertEquals(Collections.nCopies(sentToOther.size(), "null"), sentToOther);
        } finally {
            // stop(0) closes the server at once, even when an assertion failed.
            other.stop(0);
        }
    }

    private static String withLogo(String feed, String logoUrl) {
        // Relies on rss() writing a literal "<channel>" tag.
        return feed.replace("<channel>", "<channel><itunes:image href=\"" + logoUrl + "\"/>");
    }

    @Test
    public void digestChallengeIsAnsweredWithTheRightResponse() throws Exception {
        subscribeThroughDigest("Digest realm=\"vault\", qop=\"auth\", nonce=\"bm9uY2U=\", opaque=\"op4\"");
    }

    /** Servers commonly offer a list of qop options, and older ones none at all (RFC 2069). */
    @Test
    public void digestChallengeWithAQopListOrWithoutQopIsAnswered() throws Exception {
        // With a list the client must choose auth; without qop it must use the shorter response
        // form and send no qop.
        subscribeThroughDigest("Digest realm=\"vault\", qop=\"auth,auth-int\", nonce=\"bm9uY2U=\", opaque=\"op4\"");
        subscribeThroughDigest("Digest realm=\"vault\", nonce=\"bm9uY2U=\", opaque=\"op4\"");
    }

    @Test
    @Config(qualifiers = "ar")
    public void digestChallengeIsAnsweredOnADeviceInArabic() throws Exception {
        // validDigest requires nc to be eight characters from 0-9a-f, so digits formatted for the
        // Arabic locale would fail this check.
        subscribeThroughDigest("Digest realm=\"vault\", qop=\"auth\", nonce=\"bm9uY2U=\", opaque=\"op4\"");
    }

    /** Subscribes through the credentials dialog to a feed behind this Digest challenge. */
    private static void subscribeThroughDigest(String challenge) throws Exception {
        byte[] feed = rss("Vault Talks", "Keeper", ITEM).getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // challenge.contains("qop=") decides which response form validDigest expects.
            if (auth == null || !validDigest(auth, exchange.getRequestURI().getPath(), challenge.contains("qop="))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", challenge);
                exchange.sendResponseHeaders(401, -1);
            } else {
                // Only a valid answer gets the feed with its exact length.
                exchange.sendResponseHeaders(200, feed.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(feed);
                }
            }
            exchange.close();
        });
        server.start();
        try {
            // The path /vault.xml is what the client must send back as uri.
            String url = "http://localhost:" + server.getAddress().getPort() + "/vault.xml";
            AddPodcastActivity add = addFeed(url);
            logIn(credentialsDialog(null), "user", "secret");
            await(add::isFinishing);
            assertEquals("Vault Talks", Podcast.find(Podcast.class, "FEED_URL = ?", url).get(0).name);
        } finally {
            server.stop(0);
        }
    }

    /**
     * RFC 2617 with qop=auth: response = MD5(HA1:nonce:nc:cnonce:qop:HA2), nc being eight hex digits; without qop
     * (RFC 2069): response = MD5(HA1:nonce:HA2), and no qop is sent.
     */
    private static boolean validDigest(String header, String path, boolean withQop) {
        Map<String, String> p = new HashMap<>();
        // Matches both quoted values and bare values up to the next comma; a quoted value lands in
        // group 2, a bare one in group 3.
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,]*))").matcher(header);
        while (m.find()) {
            p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        // HA1 is md5("user:vault:secret") and HA2 is md5("GET:" + path), so for /vault.xml HA2 is
        // md5("GET:/vault.xml"); with qop the client's own nc and cnonce enter the hash.
        String expected = withQop ? md5(md5("user:vault:secret") + ":bm9uY2U=:" + p.get("nc") + ":" + p.get("cnonce")
                + ":auth:" + md5("GET:" + path)) : md5(md5("user:vault:secret") + ":bm9uY2U=:" + md5("GET:" + path));
        // The opaque value must be echoed back unchanged and uri must equal the path, besides the
        // response matching.
        return header.startsWith("Digest ") && "user".equals(p.get("username")) && path.equals(p.get("uri"))
                && "op4".equals(p.get("opaque")) && expected.equals(p.get("response"))
                && (withQop ? "auth".equals(p.get("qop")) && p.get("nc").matches("[0-9a-f]{8}") : !p.containsKey("qop"));
    }

    private static String md5(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // BigInteger(1, hash) reads the digest as positive, and %032x pads with leading zeros
            // so every hash is 32 hex digits.
            return String.format("%032x", new BigInteger(1, hash));
        } catch (Exception e) {
            // Wraps the checked exception so md5 can be used inside expressions.
            throw new IllegalStateException(e);
        }
    }
}
