/*
 * Tests sharing a podcast or an episode and the About screens under Robolectric, reading the
 * Intents that screens start rather than opening the target apps. Each test subscribes a podcast
 * served by the local web server from AppTestBase and builds the screen from an Intent. share()
 * taps the toolbar's share item, unwraps the chooser and returns the inner ACTION_SEND, whose
 * text, subject, type and stream the tests check. next() turns the last started Intent into the
 * next activity. settle() runs before views or menus are read, so background work and the main
 * looper have had time to run.
 */
package com.welbelia.podcastpicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.Podcast;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

/** J25 sharing a podcast or an episode, J30 About, privacy, imprint, FAQ, feedback and log file. */
public class AboutShareTest extends AppTestBase {

    @Test
    public void sharingAPodcastAndAnEpisodeOffersTheirTexts() {
        // The returned media URL is kept because the episode's share text must end with it
        // exactly.
        String media = subscribe();

        // Index 0 is the only podcast subscribed here.
        PodcastActivity screen = Robolectric.buildActivity(PodcastActivity.class, new Intent().putExtra("podcast_idx", 0)).setup().get();
        Intent shared = share(screen);
        // The link in the text is the channel link that rss() always writes, not the feed URL the
        // podcast was fetched from.
        assertEquals("Check out the podcast Garden Hour: http://localhost/ (via Podcast Picker)", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Recommended: Garden Hour", shared.getStringExtra(Intent.EXTRA_SUBJECT));

        // The episode list must have rows before getChildAt(0) can return one to click.
        settle();
        ((RecyclerView) screen.findViewById(R.id.episode_recycler_view)).getChildAt(0).performClick();
        Activity episode = next(screen, EpisodeActivity.class);
        shared = share(episode);
        // The episode text quotes the episode title, names the podcast and ends with the enclosure
        // URL from the feed.
        assertEquals("Listen to \"Roses\" from Garden Hour: " + media, shared.getStringExtra(Intent.EXTRA_TEXT));
        // the logo is not in the image cache: plain text, nothing attached
        assertEquals("text/plain", shared.getType());
        // subscribe() points the logo at a path the server answers with 404, so no image can be
        // attached.
        assertNull(shared.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sharingAPodcastWithoutAnyLogoSharesItsTextAlone() {
        // One byte is enough, since only the media URL is used, inside the feed and the share
        // text.
        String media = serve("/tulips.mp3", new byte[]{1});
        // rss() never writes an image element, so unlike the Garden Hour podcast, this podcast has
        // no logo URL at all.
        subscribeByFeedUrl(serve("/nologo.xml", rss("Bulb Talk", "Ann Green", new String[]{"Tulips", "b-1", media, "Mon, 2 Jan 2023 10:00:00 +0000"})));

        PodcastActivity screen = Robolectric.buildActivity(PodcastActivity.class, new Intent().putExtra("podcast_idx", 0)).setup().get();
        assertSharesTextAlone(screen, "Check out the podcast Bulb Talk: http://localhost/ (via Podcast Picker)");
    }

    @Test
    public void sharingAPodcastWhoseCachedLogoHasNoExtensionSharesItsTextAlone() throws Exception {
        String media = serve("/tulips.mp3", new byte[]{1});
        String[] item = {"Tulips", "b-1", media, "Mon, 2 Jan 2023 10:00:00 +0000"};
        Podcast podcast = new Podcast();
        // The feed is served so the podcast has a reachable feed URL, while updateFromFeed parses
        // the same XML in place, which fills in the name and episode without going through the add
        // screen.
        podcast.feedUrl = serve("/bulbs.xml", rss("Bulb Talk", "Ann Green", item));
        podcast.updateFromFeed(rss("Bulb Talk", "Ann Green", item), false);
        // a logo type the image cache knows no extension for: its file is named without one
        podcast.logoUrl = serve("/bulbs.webp", Files.readAllBytes(Paths.get("stubs/directory/cafe-science.png")));
        // The podcast is stored only after logoUrl is set, so the subscription carries that logo
        // address.
        DataModel.getDataModel().subscribeToPodcast(podcast);

        PodcastActivity screen = Robolectric.buildActivity(PodcastActivity.class, new Intent().putExtra("podcast_idx", 0)).setup().get();
        // Waiting until the cache holds a file for the logo at size 200 makes the text-only result
        // come from the file having no extension, not from a logo still being fetched.
        await(() -> DataModel.getDataModel().getImageCache().getImageLocalPath(podcast.logoUrl, 200) != null);
        assertSharesTextAlone(screen, "Check out the podcast Bulb Talk: http://localhost/ (via Podcast Picker)");
    }

    @Test
    public void aboutPagesVersionFeedbackLogFileAndFaq() throws Exception {
        subscribe();
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The About menu item starts AboutActivity, and next() replays that Intent to build it.
        shadowOf(main).clickMenuItem(R.id.action_about);
        AboutActivity about = next(main, AboutActivity.class);
        settle();
        ViewPager pages = about.findViewById(R.id.pager);
        // Opened from About, the pager starts on page 0, whereas the Privacy item further down
        // opens it on page 1.
        assertEquals(0, pages.getCurrentItem());
        assertEquals("Info", pages.getAdapter().getPageTitle(0));
        assertEquals("Privacy policy", pages.getAdapter().getPageTitle(1));
        assertEquals("Imprint", pages.getAdapter().getPageTitle(2));
        assertEquals("Podcast Picker 3.3 (5629)", ((TextView) about.findViewById(R.id.appVersion)).getText().toString());

        about.findViewById(R.id.shareLogFile).performClick();
        // The log file is also sent through a chooser, and EXTRA_INTENT holds the actual
        // ACTION_SEND.
        Intent log = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, log.getAction());
        assertArrayEquals(new String[]{"support@mailer.example"}, log.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri file = log.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a content URI under the app's own provider authority rather than a
        // file path.
        assertEquals("content", file.getScheme());
        assertEquals("com.welbelia.podcastpicker.provider", file.getAuthority());

        // no mail app on the device
        shadowOf(app()).checkActivities(true);
        about.findViewById(R.id.emailFeedback).performClick();
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
        // with one, whose compose screen takes mailto links, as mail apps declare it: no type
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        // The filter has a scheme but no MIME type, so the feedback Intent resolves only if it
        // carries nothing but the mailto data.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(mail, filter);
        about.findViewById(R.id.emailFeedback).performClick();
        Intent feedback = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        // The URI holds no address: the recipient travels in EXTRA_EMAIL.
        assertEquals("mailto:", feedback.getData().toString());
        assertArrayEquals(new String[]{"feedback@app.example"}, feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(feedback.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Podcast Picker V3.3 (5629)"));
        // Checking is switched off again so that the Privacy and FAQ Intents are recorded even
        // though nothing is registered to handle them.
        shadowOf(app()).checkActivities(false);

        // Privacy opens the same AboutActivity, directly on page 1.
        shadowOf(main).clickMenuItem(R.id.action_privacy);
        AboutActivity privacy = next(main, AboutActivity.class);
        assertEquals(1, ((ViewPager) privacy.findViewById(R.id.pager)).getCurrentItem());

        shadowOf(main).clickMenuItem(R.id.action_faq);
        // The FAQ is not an in-app page: a VIEW Intent for a web address is started.
        Intent faq = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("https://example.com/faq", faq.getDataString());
    }

    /** Subscribes to a podcast of one episode, "Roses"; returns the episode's media URL. */
    private String subscribe() {
        // Each test gets its own server content, because AppTestBase clears the served paths after
        // every test.
        String media = serve("/roses.mp3", new byte[]{1});
        String[] item = {"Roses", "g-1", media, "Mon, 2 Jan 2023 10:00:00 +0000"};
        Podcast podcast = new Podcast();
        podcast.feedUrl = serve("/feed.xml", rss("Garden Hour", "Ann Green", item));
        podcast.updateFromFeed(rss("Garden Hour", "Ann Green", item), false);
        // a logo that cannot be fetched: the image cache has nothing for it
        podcast.logoUrl = media.replace("roses.mp3", "no-logo.png");
        DataModel.getDataModel().subscribeToPodcast(podcast);
        return media;
    }

    /** Opens the screen the last action started, checked to be of this class. */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        // The recorded Intent is replayed unchanged, so its extras reach the new activity, and the
        // class check catches a click that started the wrong screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps the share item of the screen's action bar and returns what the chooser offers to share. */
    /** Shares from the screen's menu and checks that the text goes as plain text, with nothing attached. */
    private static void assertSharesTextAlone(Activity screen, String text) {
        // The type must stay text/plain even when a logo URL exists, as in the extension-less
        // case.
        Intent shared = share(screen);
        assertEquals(text, shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", shared.getType());
        assertNull(shared.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * settle() first lets the activity finish building its toolbar menu before the share item is
     * triggered by its id.
     */
    private static Intent share(Activity screen) {
        settle();
        ((Toolbar) screen.getWindow().getDecorView().findViewById(R.id.action_bar)).getMenu()
                .performIdentifierAction(R.id.menu_item_share, 0);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser only wraps the share: its title is the app's, and the content lies in the
        // wrapped Intent.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        return shared;
    }
}
