/*
 * Shows one podcast episode as a paged set of fragments with a page indicator, plus an options
 * menu of per-episode actions. Which episode is shown comes from the last-viewed podcast and
 * episode IDs in the shared DataModel State. handleIntent may overwrite these when the activity is
 * opened by the notification action, and update() then reloads podcast and episode from them,
 * preferring the player's objects while that episode is playing. While resumed, the activity
 * observes the player and the download manager and refreshes on the UI thread. Menu actions change
 * the episode and its playlists, then updateMenu re-syncs which items are visible.
 */
package com.welbelia.podcastpicker;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;

import com.welbelia.podcastpicker.databinding.ActivityPodcastEpisodeBinding;
import com.welbelia.podcastpicker.logging.FileLog;
import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.Helpers;
import com.welbelia.podcastpicker.model.ImageCache;
import com.welbelia.podcastpicker.model.Playlist;
import com.welbelia.podcastpicker.model.PlaylistManager;
import com.welbelia.podcastpicker.model.Podcast;
import com.welbelia.podcastpicker.model.PodcastDownload;
import com.welbelia.podcastpicker.model.PodcastDownloadManager;
import com.welbelia.podcastpicker.model.PodcastEpisode;
import com.welbelia.podcastpicker.model.PodcastPlayer;
import com.welbelia.podcastpicker.model.Settings;
import com.welbelia.podcastpicker.model.SharingHandler;
import com.welbelia.podcastpicker.model.State;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class EpisodeActivity extends MemoryFriendlyActivity implements IGotoTab, Observer {

    private static final String TAG = "EpisodeActivity";

    private ActivityPodcastEpisodeBinding binding;
    private PodcastPlayer podcastPlayer;
    private Podcast podcast;
    private PodcastEpisode podcastEpisode;
    private String playlistGUID;
    /**
     * Set by handleIntent, it decides whether Up goes to MainActivity or to the declared parent.
     */
    private boolean fromNotification = false;
    private EpisodeFragmentPagerAdapter episodeFragmentPagerAdapter;
    /**
     * Stays null until onCreateOptionsMenu runs; updateMenu does nothing while it is null.
     */
    private Menu menu = null;


    // ****************************************************************************************
    private void enableMenuItem(Menu menu, int item, boolean state)
    {
        MenuItem menuItem = menu.findItem(item);
        // Items are shown or hidden rather than enabled or disabled.
        menuItem.setVisible(state);
    }


    // ****************************************************************************************
    private void handleAddToPlaylist(final PodcastEpisode episode) {

        // Dialog entries are the names of every user playlist, in the order getUserPlaylists
        // returns them.
        List<String> itemList = new ArrayList<>();
        final List<Playlist> userPlaylists = PlaylistManager.getInstance().getUserPlaylists();
        for (Playlist playlist : userPlaylists) {
            itemList.add(playlist.name);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.add_to_playlist_msg)
                .setItems(itemList.toArray(new CharSequence[0]), (dialog, which) -> {
                    // The tapped index is matched by counting only playlists whose specialPlaylist
                    // is false. For example, which == 1 selects the second non-special playlist in
                    // list order.
                    int count = 0;
                    for (Playlist playlist : userPlaylists)
                    {
                        if (playlist.specialPlaylist)
                            continue;

                        if (count == which)
                        {
                            playlist.add(episode);
                            playlist.save();
                            // Adding to a playlist also marks the episode unplayed and in a
                            // playlist, and the episode is saved after the playlist.
                            episode.played = false;
                            episode.inPlaylist = true;
                            episode.save();
                            Helpers.getInstance().askToAlwaysAdd(this, playlist, episode);
                            // Refreshes the menu so "add" hides and "remove from playlist" shows.
                            updateMenu();
                            break;
                        }
                        count++;
                    }
                });
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
            // User cancelled dialog
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    // ****************************************************************************************
    private void handleIntent(Intent intent) {
        String action = intent.getAction();

        if (action != null) {
            // Any other non-null action resets fromNotification to false, while a null action
            // leaves it unchanged.
            fromNotification = action.equals("com.welbelia.SHOW_CURRENT_EPISODE");
            if (fromNotification) {
                // A missing extra yields -1, which leaves the matching State field as it was.
                long episodeID = intent.getLongExtra("episodeID", -1);
                long podcastID = intent.getLongExtra("podcastID", -1);
                String playlistGUID = intent.getStringExtra("playlistGUID");

                DataModel dataModel = DataModel.getDataModel();
                State state = dataModel.getState();

                if (podcastID != -1)
                    state.lastViewedPodcastID = podcastID;

                if (episodeID  != -1)
                    state.lastViewedPodcastEpisodeID = episodeID;

                // The notification's playlist becomes both the last-viewed and the next-playing
                // playlist.
                if (playlistGUID != null && !playlistGUID.isEmpty()) {
                    state.lastViewedPlaylistGUID = playlistGUID;
                    state.nextPlayingPlaylistGUID = playlistGUID;
                    this.playlistGUID = playlistGUID;
                }

                // State is persisted, so update() and the fragments read these new IDs.
                state.save();
            }
        }
    }


    // ****************************************************************************************
    private void handleRemoveFromPlaylist(PodcastEpisode episode) {

        // Remove episode from all playlists
        DataModel.getDataModel().removeFromPlaylist(episode);
        // The flag is cleared and saved; onOptionsItemSelected refreshes the menu afterwards.
        episode.inPlaylist = false;
        episode.save();
    }


    // ****************************************************************************************
    private void update() {

        DataModel dataModel = DataModel.getDataModel();
        State state = dataModel.getState();
        // With no last-viewed podcast (-1), podcast, podcastEpisode and playlistGUID keep their
        // previous values.
        if (state.lastViewedPodcastID != -1) {
            // This overrides any "openedFromPlaylist" extra that initViews read earlier.
            playlistGUID = state.lastViewedPlaylistGUID;
            podcast = dataModel.getPodcast(state.lastViewedPodcastID);
            podcastEpisode = podcast.getPodcastEpisode(state.lastViewedPodcastEpisodeID);
            // podcastPlayer is null only before initViews fetches it; a playing episode is swapped
            // for the player's current objects.
            if (podcastPlayer != null && podcastPlayer.isPlaying(podcastEpisode)) {
                // use latest object from player
                podcastEpisode = podcastPlayer.getCurrentEpisode();
                podcast = podcastPlayer.getCurrentPodcast();
                if (PodcastPickerApp.DO_LOG)
                {
                    FileLog.d(TAG, "using episode object from player");
                }
            }
        }
        if (podcast != null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(podcast.name);
            }
        }
    }


    // ****************************************************************************************
    private void updateMenu()
    {
        if (menu != null) {
            // Rules: "add" needs a media file and no playlist; "download" shows only without a
            // media file; "played" and "unplayed" are mutually exclusive.
            enableMenuItem(menu, R.id.action_remove_from_playlist, podcastEpisode.inPlaylist);
            enableMenuItem(menu, R.id.action_add_to_playlist, !podcastEpisode.inPlaylist && podcastEpisode.mediaFileAvailable);
            enableMenuItem(menu, R.id.action_mark_as_played, !podcastEpisode.played);
            enableMenuItem(menu, R.id.action_mark_as_unplayed, podcastEpisode.played);
            enableMenuItem(menu, R.id.action_remove_media_file, podcastEpisode.mediaFileAvailable);
            enableMenuItem(menu, R.id.action_download, !podcastEpisode.mediaFileAvailable);
        }
    }


    /**
     * The GUID is resolved in order: the extra first, then the notification intent, then update()
     * from State. The last value set wins and goes to the adapter.
     */
    protected void initViews()
    {
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            playlistGUID = extras.getString("openedFromPlaylist");
        }
        // Fetched before update(), which checks whether this episode is the one playing.
        podcastPlayer = PodcastPlayer.getInstance(this.getApplicationContext());
        Intent intent = getIntent();
        if (intent != null)
        {
            handleIntent(intent);
        }
        update();

        episodeFragmentPagerAdapter = new EpisodeFragmentPagerAdapter(getSupportFragmentManager(), this, podcastEpisode, playlistGUID);
        binding.pager.setAdapter(episodeFragmentPagerAdapter);
        // The indicator is bound only after the pager has its adapter.
        binding.indicator.setViewPager(binding.pager);
    }


    @Override
    public void onBackPressed() {

        // Leaving via Back clears the "left through Home" flag that onUserLeaveHint sets.
        setResult(RESULT_OK, null);

        Settings settings = PodcastPickerApp.globalSettings;
        settings.setBackFromHome(false);
        settings.save();

        super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPodcastEpisodeBinding.inflate(getLayoutInflater());

        // initViews touches binding.pager and binding.indicator, which exist once the layout is
        // inflated, before it is attached with setContentView.
        initViews();
        setContentView(binding.getRoot());
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_podcast_episode, menu);
        // Kept so that later menu actions and download notifications can update item visibility.
        this.menu = menu;

        updateMenu();

        // Code for share menu entry
        MenuItem shareMenuItem = menu.findItem(R.id.menu_item_share);

        // The provider's methods run when sharing happens, so they read whatever podcast and
        // podcastEpisode hold at that moment.
        shareMenuItem.setOnMenuItemClickListener(
                new SharingHandler(
                       this,
                       new SharingHandler.DataProvider() {
                           @Override
                           public String getMessage() {
                               return String.format(getString(R.string.recommend_episode_msg),
                                       podcast.name, podcastEpisode.name, podcastEpisode.mediaUrl);
                           }

                           @Override
                           public String getTitle() {
                               return String.format(Locale.getDefault(), getString(R.string.recommend_podcast_title), podcastEpisode.name);
                           }

                           @Override
                           public String getLogoUrl() {
                               // Falls back to the podcast's logo when the episode has none, then
                               // resolves the medium-size locally cached image path.
                               String logoUrl = podcastEpisode.logoUrl;

                               if (logoUrl == null && podcast != null)
                                   logoUrl = podcast.logoUrl;

                               return DataModel.getDataModel().getImageCache().getImageLocalPath(logoUrl, ImageCache.IMAGE_SIZE_MEDIUM);
                           }
                       }
                )
        );


        return true;
    }


    @Override
    // from IGotoTab
    public void onGotoTab(int tab) {
        // The tab number is used directly as the pager page index.
        binding.pager.setCurrentItem(tab);
    }


    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new intent. The adapter is then rebuilt
        // for the possibly different episode.
        setIntent(intent);
        handleIntent(intent);
        update();
        episodeFragmentPagerAdapter = new EpisodeFragmentPagerAdapter(getSupportFragmentManager(), this, podcastEpisode, playlistGUID);
        binding.pager.setAdapter(episodeFragmentPagerAdapter);
        binding.indicator.setViewPager(binding.pager);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        PlaylistManager playlistManager = PlaylistManager.getInstance();

        // Handle item selection
        int itemId = item.getItemId();
        // Home clears the back-from-home flag. If there is no parent intent, nothing navigates,
        // but the event is still consumed.
        if (itemId == android.R.id.home)
        {
            Settings settings = PodcastPickerApp.globalSettings;
            settings.setBackFromHome(false);
            settings.save();

            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (upIntent != null) {
                if (fromNotification) {
                    fromNotification = false;
                    Intent intent = new Intent(this, MainActivity.class);
                    // CLEAR_TOP returns to an existing MainActivity rather than the manifest
                    // parent, because a notification launch may have no back stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }
            }
            return true;
        }
        else if (itemId == R.id.action_download)
        {
            // Downloading is delegated to the player page, which may not have been created yet.
            EpisodePlayerFragment playerFragment = episodeFragmentPagerAdapter.getPlayerFragment();
            if (playerFragment != null) {
                playerFragment.doDownload();
            }
        }
        else if (itemId == R.id.action_remove_media_file)
        {
            try
            {
                // Removing the file also marks the episode played, then recomputes the unplayed
                // and downloaded special playlists. Failures are only logged, and the menu is
                // still refreshed below.
                podcastEpisode.played = true;
                podcastEpisode.removeMediaFile();
                podcastEpisode.save();
                playlistManager.updateSpecialPlaylist(Playlist.GUID_UNPLAYED);
                playlistManager.updateSpecialPlaylist(Playlist.GUID_DOWNLOADED);

                EpisodePlayerFragment playerFragment = episodeFragmentPagerAdapter.getPlayerFragment();
                if (playerFragment != null)
                {
                    playerFragment.updateLayoutVisibility();
                }
            }
            catch (Exception e)
            {
                FileLog.e(TAG, e.getMessage());
            }
        }
        else if (itemId == R.id.action_add_to_playlist)
        {
            handleAddToPlaylist(podcastEpisode);
        }
        else if (itemId == R.id.action_remove_from_playlist)
        {
            handleRemoveFromPlaylist(podcastEpisode);
        }
        else if (itemId == R.id.action_mark_as_played)
        {
            // Marking as played also drops the episode from every playlist and lets the podcast
            // remove played media.
            podcastEpisode.played = true;
            podcastEpisode.inPlaylist = false;
            podcastEpisode.save();
            podcast.removePlayedMedia();
            DataModel.getDataModel().removeFromPlaylist(podcastEpisode);

            // Does this double work?
            playlistManager.updateSpecialPlaylist(Playlist.GUID_UNPLAYED);
        }
        else if (itemId == R.id.action_mark_as_unplayed)
        {
            podcastEpisode.played = false;
            podcastEpisode.save();

            // Does this double work?
            playlistManager.updateSpecialPlaylist(Playlist.GUID_UNPLAYED);
        }
        else if (itemId == R.id.action_sleeptimer)
        {
            Intent intent = new Intent(getApplicationContext(), SleepTimerActivity.class);
            startActivity(intent);
            // Returns early, so the menu is not refreshed and super is not called.
            return true;
        }
        // Every other branch falls through to here, so visibility reflects the changed flags.
        updateMenu();
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause()
    {
        super.onPause();
        if (PodcastPickerApp.DO_LOG)
        {
            FileLog.d(TAG, "onPause");
        }
        // Observers are removed here and re-added in onResume, so notifications arrive only while
        // the activity is in the foreground.
        podcastPlayer.deleteObserver(this);
        PodcastDownloadManager.getInstance().deleteObserver(this);
    }


    @Override
    public void onResume()
    {
        super.onResume();
        if (PodcastPickerApp.DO_LOG)
        {
            FileLog.d(TAG, "onResume");
        }
        podcastPlayer.addObserver(this);
        PodcastDownloadManager.getInstance().addObserver(this);
        // Catches changes to the episode made while the activity was paused.
        refreshViewPager();
    }


    @Override
    protected void onUserLeaveHint() {
        // Records that the user left through Home and which activity was on screen.
        Settings settings = PodcastPickerApp.globalSettings;
        settings.setBackFromHome(true);
        settings.setLastActivity(getClass().getName());
        settings.save();
        super.onUserLeaveHint();
    }


    // ****************************************************************************************
    public void refreshViewPager()
    {
        update();

        // The adapter and indicator are told about the reloaded episode object, which may be a
        // different instance from the player.
        episodeFragmentPagerAdapter.setPodcastEpisode(podcastEpisode);
        episodeFragmentPagerAdapter.notifyDataSetChanged();
        binding.indicator.notifyDataSetChanged();
    }


    @Override
    public void update(Observable o, final Object arg) {

        // Make sure to update the UI in the GUI Thread
        runOnUiThread(
                () -> {
                    // Dispatch uses the exact class. A PodcastEpisode only reloads the fields, a
                    // PodcastDownload also refreshes the menu and pager, and any other payload is
                    // ignored.
                    if (arg.getClass() == PodcastEpisode.class) {
                        update();
                    } else if (arg.getClass() == PodcastDownload.class) {
                        updateMenu();
                        refreshViewPager();
                    }
                });
    }
}
