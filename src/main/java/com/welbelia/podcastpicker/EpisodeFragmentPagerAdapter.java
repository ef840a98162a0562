/*
 * Supplies the tabs of the episode pager: the player, then chapters or notes, plus notes and
 * chapter images when the episode has chapters and at least one chapter has an image URL.
 * getCount, getItem, getItemId, getItemPosition and getPageTitle all derive the tab layout from
 * the episode's chapters, so setPodcastEpisode changes the layout they report. Creating the player
 * tab records the playlist GUID as the last viewed one in the shared State and keeps that fragment
 * for getPlayerFragment.
 */
package com.welbelia.podcastpicker;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.welbelia.podcastpicker.logging.FileLog;
import com.welbelia.podcastpicker.model.Chapter;
import com.welbelia.podcastpicker.model.DataModel;
import com.welbelia.podcastpicker.model.PodcastEpisode;
import com.welbelia.podcastpicker.model.State;

import java.util.Locale;

class EpisodeFragmentPagerAdapter extends FragmentPagerAdapter {
    private final static String TAG = "EpisodeFragmentPagerAdapter";

    private final Context context;
    private PodcastEpisode podcastEpisode;
    private final String playlistGUID;

    private EpisodePlayerFragment episodePlayerFragment;

    EpisodeFragmentPagerAdapter(FragmentManager fragmentManager, Context context, PodcastEpisode episode, String playlistGUID) {
        // Only the visible page is resumed; the other pages are held at STARTED.
        super(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
        this.podcastEpisode = episode;
        this.playlistGUID = playlistGUID;
    }

    @Override
    public int getCount() {
        boolean hasChapters = podcastEpisode.hasChapters();
        // A chapter counts as having an image only when its URL is non-null and non-empty; the
        // first match ends the scan.
        boolean hasChapterImages = false;
        if (hasChapters) {
            for (Chapter chapter : podcastEpisode.getChapters())
                if (chapter.imageUrl != null && chapter.imageUrl.length() > 0) {
                    hasChapterImages = true;
                    break;
                }
        }
        // No chapters gives 2 tabs, chapters without images gives 3, and at least one chapter
        // image gives 4.
        return hasChapters ? (hasChapterImages ? 4 : 3) : 2;
    }

    @Override
    public Fragment getItem(int position) {
        EpisodeBaseFragment fragment = null;
        switch (position) {
            // Any position other than 1 to 3, including 0, yields the player tab.
            default:
                fragment = new EpisodePlayerFragment();
                episodePlayerFragment = (EpisodePlayerFragment)fragment;

                // Store the current playlist GUID in the state.
                if (playlistGUID != null) {
                    DataModel dataModel = DataModel.getDataModel();
                    State state = dataModel.getState();
                    state.lastViewedPlaylistGUID = playlistGUID;
                    state.save();
                }

                break;
            case 1:
                // With no chapters, tab 1 shows the notes instead.
                fragment = podcastEpisode.hasChapters() ? new EpisodeChaptersFragment() : new EpisodeNotesFragment();
                break;
            case 2:
                fragment = new EpisodeNotesFragment();
                break;
            case 3:
                fragment = new EpisodeChapterImagesFragment();
                break;
        }

        if (PodcastPickerApp.DO_LOG)
            FileLog.i(TAG, "getItem() [position: " + position + "]");

        return fragment;
    }

    @Override
    public long getItemId(int position) {
        // Ids stay tied to fragment type: in the two-tab layout the notes tab at position 1 gets
        // id 2, the same id it has at position 2 when chapters exist.
        long id = position;
        if (getCount() == 2 && position == 1)
            id = 2;
        return id;
    }

    @Override
    public int getItemPosition(Object object) {
        // Maps an existing fragment to where its type belongs in the current layout; unknown
        // fragments get POSITION_NONE.
        int result;
        if (object instanceof EpisodePlayerFragment)
            result = 0;
        else if (object instanceof EpisodeNotesFragment)
            result = podcastEpisode.hasChapters() ? 2 : 1;
        else if (object instanceof EpisodeChaptersFragment)
            result = 1;
        else if (object instanceof EpisodeChapterImagesFragment)
            result = 3;
        else
            result = POSITION_NONE;
        return result;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Locale locale = Locale.getDefault();
        String label = null;
        switch (position) {
            case 0:
                label = context.getString(R.string.episode);
                break;
            case 1:
                label = context.getString(podcastEpisode.hasChapters() ? R.string.chapters : R.string.notes);
                break;
            case 2:
                label = context.getString(R.string.notes);
                break;
            case 3:
                label = context.getString(R.string.images);
                break;
            default:
                label = "";
                break;
        }
        // Titles are upper-cased in the default locale; positions outside 0 to 3 get an empty
        // title.
        return label.toUpperCase(locale);
    }

    /**
     * Returns the player fragment from the latest getItem call that created one, or null if this
     * adapter has not created one.
     */
    EpisodePlayerFragment getPlayerFragment() { return episodePlayerFragment; }

    void setPodcastEpisode(PodcastEpisode episode) { this.podcastEpisode = episode; }
}
