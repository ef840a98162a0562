/*
 * Tests per-podcast settings, global settings and how the two interact. `subscribe` serves a
 * one-episode feed and subscribes to it, and `download` queues and completes that episode's
 * download. `saved()` reads the stored global Settings row, and `saved(id)` reads a podcast's
 * stored SpecializedSettings, so checks see what was saved rather than objects in memory. Settings
 * screens come from `next` right after the menu click that started them. Their preferences are
 * reached through the fragment in `content_wrapper`, and each dialog is driven through
 * ShadowDialog's latest one.
 */
package com.welbelia.podcastpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.FeedUpdateService;
import com.welbelia.podcastpicker.model.Podcast;
import com.welbelia.podcastpicker.model.PodcastDownload;
import com.welbelia.podcastpicker.model.PodcastDownloadManager;
import com.welbelia.podcastpicker.model.PodcastEpisode;
import com.welbelia.podcastpicker.model.Settings;
import com.welbelia.podcastpicker.model.SpecializedSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** J28 per-podcast settings, J29 global settings with storage folder and reset, and the override rules. */
public class SettingsTest extends AppTestBase {

    /** Screens left open observe the download manager, which outlives the test. */
    @Test
    public void forwardOffsetChangedForOnePodcastOverridesOnlyThatPodcast() {
        // Apple Hour is subscribed first, so podcast_idx 0 opens it, as the title check below
        // confirms.
        long apple = subscribe("Apple Hour").getId();
        long zebra = subscribe("Zebra Talk").getId();
        PodcastActivity podcast = Robolectric.buildActivity(PodcastActivity.class,
                new Intent().putExtra("podcast_idx", 0)).setup().get();
        shadowOf(podcast).clickMenuItem(R.id.action_settings);
        SettingsPodcastActivity screen = next(podcast, SettingsPodcastActivity.class);
        assertEquals("Settings: Apple Hour", title(screen));

        // Only Apple Hour stores 10; Zebra Talk and the global settings keep 30.
        pick(screen, "forward_offset", 10);
        assertEquals(10, saved(apple).getSkipForwardOffset());
        assertEquals(30, DataModel.getDataModel().getPodcastSettings(zebra).getSkipForwardOffset());
        assertEquals(30, saved().getSkipForwardOffset());
        // The dialog's count is stored for Apple Hour.
        downloadNewest(screen, "4");
        assertEquals(4, saved(apple).getNumberOfNewEpisodesToDownload());

        // the last viewed podcast is gone: the screen keeps its plain title
        DataModel.getDataModel().getState().lastViewedPodcastID = zebra + 100;
        assertEquals("Settings", title(Robolectric.buildActivity(SettingsPodcastActivity.class).setup().get()));
    }

    @Test
    public void unchangedPodcastValueFollowsTheGlobalOneAChangedOneOverridesIt() {
        // While unchanged, the podcast's value is read through from the global one, so setting 45
        // globally shows 45.
        long id = subscribe("Apple Hour").getId();
        Settings global = PodcastPickerApp.globalSettings;
        SpecializedSettings podcast = DataModel.getDataModel().getPodcastSettings(id);
        global.setSkipForwardOffset(45);
        assertEquals(45, podcast.getSkipForwardOffset());

        // Saving 10 marks the value as changed; the later global 60 does not reach it, but the
        // untouched back offset still follows the global 7.
        podcast.setSkipForwardOffset(10);
        podcast.save();
        global.setSkipForwardOffset(60);
        global.setSkipBackOffset(7);
        assertEquals(10, saved(id).getSkipForwardOffset());
        assertEquals(7, saved(id).getSkipBackOffset());

        // set back to the global value, it follows the global one again
        podcast.setSkipForwardOffset(60);
        global.setSkipForwardOffset(20);
        assertEquals(20, podcast.getSkipForwardOffset());
        assertEquals(0, podcast.changedSettings);
    }

    @Test
    public void globalSettingsAreSavedDownloadsMoveToTheChosenFolderAndResetRestoresDefaults() throws Exception {
        // one download went to the folder that is chosen below, the other to one that is no longer offered
        String folder = app().getExternalFilesDir(Environment.DIRECTORY_PODCASTS).getAbsolutePath() + "/";
        PodcastPickerApp.globalSettings.setStoragePath(folder);
        PodcastEpisode there = download(subscribe("Herb Hour"));
        File card = new File(Environment.getExternalStorageDirectory(), "card");
        // Garden Hour's episode then goes to a "card" folder that is saved as the storage path.
        PodcastPickerApp.globalSettings.setStoragePath(card.getPath() + "/");
        PodcastPickerApp.globalSettings.save();
        PodcastEpisode episode = download(subscribe("Garden Hour"));
        File before = new File(downloaded(episode));
        assertTrue(before.getPath().startsWith(card.getPath()));

        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsGlobalActivity screen = next(main, SettingsGlobalActivity.class);
        PreferenceFragmentCompat fragment = fragment(screen);
        // The click turns wifi-only off and saves it; the reset below must turn it back on.
        fragment.findPreference("update_via_wifi_only").performClick();
        assertFalse(saved().getUpdateViaWifiOnly());

        // without storage permission the app asks for it and offers no folder yet
        fragment.findPreference("storage_folder").performClick();
        assertEquals(SettingsGlobalActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestCode);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // the request is interrupted: the results are empty and still no folder is offered
        screen.onRequestPermissionsResult(SettingsGlobalActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, new String[0], new int[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app()).grantPermissions(storage);
        // A grant result of 0 is PERMISSION_GRANTED, for both storage permissions.
        screen.onRequestPermissionsResult(SettingsGlobalActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, storage, new int[]{0, 0});

        AlertDialog folders = ShadowAlertDialog.getLatestAlertDialog();
        // Only one folder is offered; picking it saves it as the storage path.
        assertEquals(1, folders.getListView().getCount());
        shadowOf(folders).clickOnItem(0);
        assertEquals(folder, saved().getStoragePath());
        // asked whether to move the downloads there: yes
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog moving = ShadowDialog.getLatestDialog();
        await(() -> !moving.isShowing());
        assertTrue(downloaded(episode).startsWith(folder));
        assertTrue(new File(downloaded(episode)).exists());
        assertFalse(before.exists());
        // the one already there keeps its media
        assertEquals(3, new File(downloaded(there)).length());

        fragment.findPreference("resetDialog").performClick();
        settle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(screen.isFinishing());
        assertTrue(saved().getUpdateViaWifiOnly());
    }

    @Test
    public void numberOfNewEpisodesPickedInItsDialogIsHowManyARefreshDownloads() {
        String title = "Radio Days";
        subscribe(title);
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Sets the global "this many" count to 2.
        downloadNewest(next(main, SettingsGlobalActivity.class), "2");
        // the podcast's own screen offers that count, and confirming it keeps it
        PodcastActivity podcast = Robolectric.buildActivity(PodcastActivity.class,
                new Intent().putExtra("podcast_idx", 0)).setup().get();
        shadowOf(podcast).clickMenuItem(R.id.action_settings);
        fragment(next(podcast, SettingsPodcastActivity.class)).findPreference("auto_download").performClick();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no count of its own, the podcast's dialog shows the global 2.
        assertEquals("2", ((EditText) dialog.findViewById(R.id.pref_download_number_edittext)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        // the feed brings three new episodes
        String[][] items = new String[4][];
        for (int i = 0; i < items.length; i++) {
            // Item 1 gets the same guid and date as the subscribed episode, so only items 2 to 4
            // are new.
            String guid = title.hashCode() + "-" + (i + 1);
            items[i] = new String[]{title + " " + (i + 1), guid, serve("/media/" + guid + ".mp3", new byte[]{1, 2, 3}),
                    "Mon, " + (2 + i) + " Jan 2023 10:00:00 +0000"};
        }
        // Served at the path the subscribed feed URL points to.
        serve("/" + title.hashCode() + ".xml", rss(title, "Host", items));
        main.findViewById(R.id.refresh_button).performClick();
        // Waits for every feed update to finish and all four episodes to be stored.
        await(() -> FeedUpdateService.pendingFeedUpdates == 0 && PodcastEpisode.count(PodcastEpisode.class, null, null) == 4);
        settle();
        // Only 2 of the 3 new episodes are requested from DownloadManager.
        assertEquals(2, shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void numberPickerOpenWhenTheScreenTurnsIsShownAgain() {
        ActivityController<SettingsGlobalActivity> screen = Robolectric.buildActivity(SettingsGlobalActivity.class).setup();
        // Opens the min_free_space picker before the screen is recreated.
        fragment(screen.get()).findPreference("min_free_space").performClick();
        settle();
        screen.recreate();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // After recreation the latest dialog is showing again.
        assertTrue(dialog.isShowing());
        // the picker shows the amounts, not the steps
        assertNotNull(((NumberPicker) dialog.findViewById(R.id.number_picker)).getDisplayedValues());
    }

    private Podcast subscribe(String title) {
        // The media URL is filled in on the next line because its path uses the guid.
        String[] item = {title + " 1", title.hashCode() + "-1", null, "Mon, 2 Jan 2023 10:00:00 +0000"};
        item[2] = serve("/media/" + item[1] + ".mp3", new byte[]{1, 2, 3});
        Podcast podcast = new Podcast();
        podcast.feedUrl = serve("/" + title.hashCode() + ".xml", rss(title, "Host", item));
        // Fills the podcast by parsing the same RSS directly, while the served copy sits at the
        // feed URL.
        podcast.updateFromFeed(rss(title, "Host", item), false);
        DataModel.getDataModel().subscribeToPodcast(podcast);
        return podcast;
    }

    /** Downloads the podcast's episode as the episode screen does. */
    private PodcastEpisode download(Podcast podcast) throws Exception {
        PodcastEpisode episode = podcast.getPodcastEpisodes().get(0);
        PodcastDownloadManager.getInstance().download(episode, new PodcastDownload(episode.name, episode.mediaUrl,
                "podcast_episodes", "e" + episode.getId() + ".mp3", episode.getId(), episode.podcastID, null, false));
        completeDownloads();
        return episode;
    }

    /** Where the episode's saved record has its media file. */
    private static String downloaded(PodcastEpisode episode) {
        // Reads the stored record, so the path reflects any move since the download.
        return PodcastEpisode.findById(PodcastEpisode.class, episode.getId()).localMediaFilePath;
    }

    private static Settings saved() {
        // The first row of the stored Settings table.
        return Settings.listAll(Settings.class).get(0);
    }

    private static SpecializedSettings saved(long podcastId) {
        return SpecializedSettings.find(SpecializedSettings.class, "PODCAST_ID = ?", String.valueOf(podcastId)).get(0);
    }

    /** Opens the screen the last action started, checked to be of this class. */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static PreferenceFragmentCompat fragment(FragmentActivity screen) {
        // The preference fragment sits in the content_wrapper container.
        return (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.content_wrapper);
    }

    private static String title(FragmentActivity screen) {
        // The title is read from the toolbar with id action_bar.
        return ((Toolbar) screen.findViewById(R.id.action_bar)).getTitle().toString();
    }

    /** Opens "Download new episodes", picks "this many" with that count and confirms. */
    private static void downloadNewest(FragmentActivity screen, String count) {
        fragment(screen).findPreference("auto_download").performClick();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Selects the radio button for a set number of episodes before the count is typed.
        dialog.findViewById(R.id.pref_radiobutton_auto_download_number).performClick();
        ((EditText) dialog.findViewById(R.id.pref_download_number_edittext)).setText(count);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Opens a number setting's picker, turns it to the value and confirms. */
    private static void pick(FragmentActivity screen, String key, int value) {
        fragment(screen).findPreference(key).performClick();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.number_picker)).setValue(value);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }
}
