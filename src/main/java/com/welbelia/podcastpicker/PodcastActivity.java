/*
 * Shows one podcast in a two-page pager (overview and episodes) with settings, unsubscribe,
 * mark-all-played, mark-all-new and share actions. onCreate first resolves the podcast from saved
 * state or the data model's last viewed ID. initViews may then replace it from the launching
 * intent: either a freshly fetched feed passed through the static feedUrl and feedXml fields, or
 * an index into the subscribed podcasts. The result lives in currentPodcast, which child fragments
 * read through getCurrentPodcast. Its ID is written to instance state and to the model state so a
 * restart can find it. Menu actions change the model and then refresh any episode list fragments.
 */
package com.welbelia.podcastpicker;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.welbelia.podcastpicker.databinding.ActivityPodcastBinding;
import com.welbelia.podcastpicker.logging.FileLog;
import com.welbelia.podcastpicker.model.AuthenticationInfo;
import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.ImageCache;
import com.welbelia.podcastpicker.model.PlaylistManager;
import com.welbelia.podcastpicker.model.Podcast;
import com.welbelia.podcastpicker.model.PodcastCache;
import com.welbelia.podcastpicker.model.PodcastEpisode;
import com.welbelia.podcastpicker.model.Settings;
import com.welbelia.podcastpicker.model.SharingHandler;

import java.util.List;
import java.util.Locale;

/**
 * Activity class, which displays information about a single podcast.
 */
public class PodcastActivity extends MemoryFriendlyActivity {
    private static final String TAG = "PodcastActivity";
    private static final String PODCAST_ID = "podcastId";

    /**
     * Static and shared by all instances; whoever starts this activity fills them. initViews reads
     * feedUrl and feedXml, and PodcastFragment reads authInfo.
     */
    public static String feedUrl;
    public static String feedXml;
    public static AuthenticationInfo authInfo;
    private Podcast currentPodcast;
    /**
     * 0 stands for no podcast; onCreate skips the cache lookup for it.
     */
    private long podcastId = 0;
    private ActivityPodcastBinding binding;

    private void updateEpisodeListFragment() {
        // Only fragments whose class is exactly EpisodesFragment are refreshed; subclasses would
        // not match the class comparison.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f.getClass() == EpisodesFragment.class) {
                EpisodesFragment fragment = (EpisodesFragment) f;
                fragment.refresh();
            }
        }
    }

    public Podcast getCurrentPodcast() {
        return currentPodcast;
    }

    protected void initViews() {
        DataModel dataModel = DataModel.getDataModel();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Feed mode needs both the use_feed_xml extra and a non-null feedXml. A missing
            // podcast_id reads as 0 and yields a new Podcast built on the static feedUrl; a
            // nonzero ID found in the cache is updated in place.
            boolean isAdd = extras.getBoolean("use_feed_xml");

            if (isAdd && feedXml != null) {
                podcastId = extras.getLong("podcast_id");
                currentPodcast = (podcastId == 0) ? null : PodcastCache.findById(podcastId);

                if (currentPodcast == null) {
                    currentPodcast = new Podcast();
                    currentPodcast.feedUrl = feedUrl;
                }

                // The feed is applied and the podcast saved before the pager is built, so the
                // fragments see the updated data.
                currentPodcast.updateFromFeed(feedXml, true);
                currentPodcast.save();
            } else {
                List<Podcast> subscribedPodcasts = dataModel.getSubscribedPodcasts();
                // A missing podcast_idx reads as 0, the first subscribed podcast; with no
                // subscriptions the podcast restored in onCreate is kept.
                if (subscribedPodcasts.size() > 0) {
                    currentPodcast = subscribedPodcasts.get(extras.getInt("podcast_idx"));
                }
            }

            if (currentPodcast != null) {
                // onCreate() reads this back when the screen starts again without extras.
                dataModel.getState().lastViewedPodcastID = currentPodcast.getId();
            }
        }

        // With no podcast resolved, neither the pager nor the title is set up.
        if (currentPodcast != null) {
            // The subscription flag decides which page comes first in the pager.
            PodcastFragmentPagerAdapter pagerAdapter =
                    new PodcastFragmentPagerAdapter(getSupportFragmentManager(), this,
                            DataModel.getDataModel().hasSubscribedPodcast(currentPodcast));

            // Set ViewPager adapter for sliding views of episodes details and overview
            binding.pager.setAdapter(pagerAdapter);

            // Bind the title indicator to the adapter
            binding.indicator.setViewPager(binding.pager);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(currentPodcast.name);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPodcastBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Saved instance state takes priority over the model's last viewed ID.
        if (savedInstanceState != null) {
            podcastId = savedInstanceState.getLong(PODCAST_ID);
            if (PodcastPickerApp.DO_LOG) FileLog.i(TAG, "onCreate: podcastId = " + podcastId);
        } else {
            DataModel dataModel = DataModel.getDataModel();
            podcastId = dataModel.getState().lastViewedPodcastID;
            // -1 marks nothing viewed yet and is turned into 0 so the lookup below is skipped.
            if (podcastId == -1) {
                podcastId = 0;
            }
        }

        if (podcastId != 0) {
            currentPodcast = PodcastCache.findById(podcastId);
        }
        // The last viewed podcast is restored first, so a start without extras shows it.
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu resource
        getMenuInflater().inflate(R.menu.menu_podcast, menu);

        // Set on click handler for share menu item
        menu.findItem(R.id.menu_item_share).setOnMenuItemClickListener(
                new SharingHandler(this, new SharingHandler.DataProvider() {
                    @Override
                    public String getTitle() {
                        return String.format(Locale.getDefault(), getString(R.string.recommend_podcast_title),
                                 currentPodcast.name);
                    }

                    @Override
                    public String getMessage() {
                        DataModel dataModel = DataModel.getDataModel();
                        return dataModel.getPodcastMessage(currentPodcast);
                    }

                    @Override
                    public String getLogoUrl() {
                        // The share image is the local path of the podcast logo at medium size in
                        // the image cache.
                        DataModel dataModel = DataModel.getDataModel();
                        return dataModel.
                                getImageCache().
                                getImageLocalPath(
                                        currentPodcast.logoUrl,
                                        ImageCache.IMAGE_SIZE_MEDIUM);
                    }
                }));
        return true;
    }

    /**
     * To handle menu click
     *
     * @param item the selected item
     * @return specifies if consumed
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_settings) {
            Intent settingsIntent = new Intent(getApplicationContext(), SettingsPodcastActivity.class);
            startActivity(settingsIntent);
            return true;
        } else if (itemId == R.id.action_unsubscribe) {
            // Clears the flag, removes all episodes, deletes the podcast, rebuilds the special
            // playlists and invalidates the model, in that order. The activity stays open and only
            // the episode lists refresh.
            if (currentPodcast != null) {
                currentPodcast.subscribed = false;
                currentPodcast.removeAllEpisodes();
                currentPodcast.delete();
                PlaylistManager.getInstance().updateAllSpecialPlaylists();
                DataModel.getDataModel().invalidate();
                updateEpisodeListFragment();
            }
            return true;
        } else if (itemId == R.id.action_mark_all_played) {
            if (currentPodcast != null) {
                List<PodcastEpisode> episodes = currentPodcast.getPodcastEpisodes();
                // Each episode leaves its playlist twice over, by its flag and through
                // DataModel.removeFromPlaylist, and is marked played and saved. The special
                // playlists are rebuilt only after the loop and after played media is removed, so
                // they see every new flag.
                for (PodcastEpisode episode : episodes) {
                    episode.inPlaylist = false;
                    episode.played = true;
                    episode.save();
                    DataModel.getDataModel().removeFromPlaylist(episode);
                }
                currentPodcast.removePlayedMedia();
                PlaylistManager.getInstance().updateAllSpecialPlaylists();
                updateEpisodeListFragment();
            }
            return true;
        } else if (itemId == R.id.action_mark_all_new) {
            if (currentPodcast != null) {
                List<PodcastEpisode> episodes = currentPodcast.getPodcastEpisodes();
                // Only the played flag is reset; playlist membership is untouched, so the special
                // playlists are not rebuilt here.
                for (PodcastEpisode episode : episodes) {
                    episode.played = false;
                    episode.save();
                }
                updateEpisodeListFragment();
            }
            return true;
        } else if (itemId == android.R.id.home) {
            // Up navigation clears the back-from-home flag that onUserLeaveHint sets, saves the
            // settings and closes the screen.
            Settings settings = PodcastPickerApp.globalSettings;
            settings.setBackFromHome(false);
            settings.save();
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Recomputed from currentPodcast so the saved ID always matches the podcast on screen; 0
        // when there is none.
        podcastId = (currentPodcast == null) ? 0 : currentPodcast.getId();
        savedInstanceState.putLong(PODCAST_ID, podcastId);
        if (PodcastPickerApp.DO_LOG) FileLog.i(TAG, "onSaveInstanceState: podcastId = " + podcastId);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
        // When the user leaves by going home, the flag and this activity's class name are stored
        // in the global settings and saved.
        Settings settings = PodcastPickerApp.globalSettings;
        settings.setBackFromHome(true);
        settings.setLastActivity(PodcastActivity.this.getClass().getName());
        settings.save();
        super.onUserLeaveHint();
    }
}
