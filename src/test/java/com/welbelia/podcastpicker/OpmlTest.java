/*
 * Covers moving subscriptions in and out as OPML: importing a file picked on the add screen's
 * import tab, importing from a typed web address, subscribing from a podcast link sent by another
 * app, and exporting every subscription to a chosen document. Each import ends in
 * FeedImporterActivity, which the tests build from the started intent and poll until its status
 * text begins with the expected message; subscriptions are then read back from the database. The
 * export is checked by parsing the written file with the app's own OpmlReader.
 */
package com.welbelia.podcastpicker;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.OpmlOutline;
import com.welbelia.podcastpicker.model.OpmlReader;
import com.welbelia.podcastpicker.model.Podcast;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** J5 importing OPML from a file and from a web address, J6 opening a podcast link from another app, J7 exporting OPML. */
public class OpmlTest extends AppTestBase {

    /**
     * One fixed date for every item; these tests do not depend on episode order.
     */
    private static final String DATE = "Mon, 2 Jan 2023 10:00:00 +0000";

    /**
     * A fresh folder per test for the OPML files and the export target.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String feed(String path, String title) {
        // Serves a one-episode feed at path and returns its URL; the GUID comes from the path, so
        // each feed's episode is distinct.
        return serve(path, rss(title, "Author of " + title, new String[]{"First", path + "-1", "http://localhost/1.mp3", DATE}));
    }

    private static String opml(String... feedUrls) {
        // Feeds sit inside a folder outline, so the importer must look into nested outlines to
        // find them.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><opml version=\"2.0\"><head><title>Mine</title></head>"
                + "<body><outline text=\"A folder\">");
        for (String url : feedUrls) {
            // Each feed is an rss outline whose text and xmlUrl are both the feed URL.
            sb.append("<outline type=\"rss\" text=\"").append(url).append("\" xmlUrl=\"").append(url).append("\"/>");
        }
        return sb.append("</outline></body></opml>").toString();
    }

    /** Runs FeedImporterActivity for the intent and waits until its status reads expected. */
    private static FeedImporterActivity importUntil(Intent intent, String expected) {
        FeedImporterActivity importer = Robolectric.buildActivity(FeedImporterActivity.class, intent).setup().get();
        TextView status = importer.findViewById(R.id.text_view_import_progress_msg);
        // A prefix match, so a status that carries extra text after the expected message still
        // matches, as with opml_parsing_failed formatted with an empty string.
        await(() -> status.getText().toString().startsWith(expected));
        return importer;
    }

    private static List<String> subscribedNames() {
        List<String> names = new ArrayList<>();
        // SUBSCRIBED is compared with the string 1; names are sorted so import order does not
        // matter.
        for (Podcast podcast : Podcast.find(Podcast.class, "SUBSCRIBED = ?", "1")) {
            names.add(podcast.name);
        }
        names.sort(null);
        return names;
    }

    @Test
    public void importsAnOpmlFileChosenOnTheImportTab() throws Exception {
        File file = folder.newFile("subscriptions.opml");
        Files.writeString(file.toPath(), opml(feed("/alpha.xml", "Alpha"), feed("/beta.xml", "Beta")));
        // tab_idx 2 opens the import tab.
        AddPodcastActivity add = Robolectric.buildActivity(AddPodcastActivity.class,
                new Intent().putExtra("tab_idx", 2)).setup().get();

        // a cancelled picker imports nothing
        add.findViewById(R.id.button_import_opml_file).performClick();
        Intent pick = shadowOf(add).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // A cancelled picker starts nothing next.
        shadowOf(add).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(add).getNextStartedActivity());

        add.findViewById(R.id.button_import_opml_file).performClick();
        pick = shadowOf(add).getNextStartedActivity();
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent next = shadowOf(add).getNextStartedActivity();
        assertEquals(FeedImporterActivity.class.getName(), next.getComponent().getClassName());
        // import_summary formatted with 2 is the message for two new feeds; the busy spinner must
        // then be hidden as well.
        FeedImporterActivity importer = importUntil(next, add.getString(R.string.import_summary, 2));
        await(() -> importer.findViewById(R.id.progress_bar_busy).getVisibility() == View.INVISIBLE);
        assertEquals(List.of("Alpha", "Beta"), subscribedNames());
        // the same file again holds nothing new
        importUntil(next, add.getString(R.string.none_imported));
        assertEquals(List.of("Alpha", "Beta"), subscribedNames());

        // a broken file: the parser's complaint is shown
        File broken = folder.newFile("broken.opml");
        // The outline and opml tags are left unclosed, so parsing fails.
        Files.writeString(broken.toPath(), "<opml version=\"2.0\"><body><outline xmlUrl=\"http://localhost/x\"></body>");
        // Sent as a VIEW intent straight to the importer, the way another app hands over a file.
        importUntil(new Intent(Intent.ACTION_VIEW, Uri.fromFile(broken)), add.getString(R.string.opml_parsing_failed, ""));
    }

    @Test
    public void importsOpmlFromAWebAddressTypedWithoutHttp() {
        String opmlUrl = serve("/list.opml", opml(feed("/gamma.xml", "Gamma")));
        AddPodcastActivity add = Robolectric.buildActivity(AddPodcastActivity.class,
                new Intent().putExtra("tab_idx", 2)).setup().get();
        add.findViewById(R.id.button_import_website).performClick();
        assertEquals(View.VISIBLE, add.findViewById(R.id.layout_import_url).getVisibility());
        // cancel brings the two choices back
        add.findViewById(R.id.cancel_button).performClick();
        assertEquals(View.GONE, add.findViewById(R.id.layout_import_url).getVisibility());
        assertEquals(View.VISIBLE, add.findViewById(R.id.button_import_opml_file).getVisibility());
        add.findViewById(R.id.button_import_website).performClick();
        ((EditText) add.findViewById(R.id.url_string)).setText(" " + opmlUrl.substring("http://".length()));
        add.findViewById(R.id.import_url_button).performClick();

        Intent next = shadowOf(add).getNextStartedActivity();
        assertEquals(opmlUrl, next.getDataString());
        // import_summary_one is the wording for a single imported feed.
        importUntil(next, add.getString(R.string.import_summary_one));
        assertEquals(List.of("Gamma"), subscribedNames());
    }

    @Test
    public void podcastLinkFromAnotherAppSubscribes() {
        String url = feed("/delta.xml", "Delta");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("pcast://" + url.substring("http://".length())));
        assertEquals(FeedImporterActivity.class.getName(),
                app().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        importUntil(view, app().getString(R.string.import_feed_status_success, "Delta"));
        assertEquals(List.of("Delta"), subscribedNames());

        // a dead link and a kind of link the importer cannot read
        importUntil(new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("delta", "gone"))),
                app().getString(R.string.status_download_failure, 404));
        // The dead link reports 404 and the ftp link is refused as an unknown scheme; neither adds
        // a subscription.
        importUntil(new Intent(Intent.ACTION_VIEW, Uri.parse("ftp://localhost/delta.xml")),
                app().getString(R.string.import_error_unknown_scheme));
        assertEquals(List.of("Delta"), subscribedNames());
    }

    @Test
    public void exportWritesEverySubscriptionAsAnOutline() throws Exception {
        // The title is entity-escaped in the feed XML and must come back as a plain ampersand, and
        // the author's non-ASCII letter must survive the UTF-8 round trip.
        String[][] podcasts = {{"/tea.xml", "Tea &amp; Crumpets", "Zoë Martin"}, {"/owls.xml", "Owls at Night", "Ann Green"}};
        for (String[] p : podcasts) {
            Podcast podcast = new Podcast();
            podcast.feedUrl = "http://feeds.example" + p[0];
            podcast.updateFromFeed(rss(p[1], p[2], new String[]{"One", p[0], "http://localhost/1.mp3", DATE}), true);
            DataModel.getDataModel().subscribeToPodcast(podcast);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(main).clickMenuItem(R.id.action_export);
        Intent create = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The suggested name is podcasts_ followed by exactly 14 digits.
        assertTrue(create.getStringExtra(Intent.EXTRA_TITLE).matches("podcasts_\\d{14}\\.opml"));
        // the document provider's part: the chosen document is a file of the test
        File file = folder.newFile("export.opml");
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aexport.opml");
        // Writes to this content URI go to the test's file, so the export can be read back.
        shadowOf(app().getContentResolver()).registerOutputStream(document, new FileOutputStream(file));
        // cancelled: nothing is written
        shadowOf(main).receiveResult(create, Activity.RESULT_CANCELED, null);
        // Runs pending main-looper work so any write triggered by the result has happened before
        // the length is checked.
        shadowOf(getMainLooper()).idle();
        assertEquals(0, file.length());

        shadowOf(main).receiveResult(create, Activity.RESULT_OK, new Intent().setData(document));
        shadowOf(getMainLooper()).idle();
        List<OpmlOutline> outlines;
        try (Reader in = new FileReader(file, StandardCharsets.UTF_8)) {
            // The app's own reader parses the export, so writer and reader must agree on the
            // format.
            outlines = new OpmlReader().read(in);
        }
        assertEquals(2, outlines.size());
        // Sorted by xmlUrl, so the order in which subscriptions were written does not matter.
        outlines.sort((a, b) -> a.xmlUrl.compareTo(b.xmlUrl));
        assertEquals("http://feeds.example/owls.xml", outlines.get(0).xmlUrl);
        assertEquals("Owls at Night", outlines.get(0).title);
        assertEquals("Ann Green", outlines.get(0).author);
        assertEquals("http://feeds.example/tea.xml", outlines.get(1).xmlUrl);
        // For this outline the text attribute is checked, and it must hold the decoded title.
        assertEquals("Tea & Crumpets", outlines.get(1).text);
        assertEquals("Zoë Martin", outlines.get(1).author);
    }
}
