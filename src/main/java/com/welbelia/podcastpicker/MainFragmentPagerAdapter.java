/*
 * Supplies the three pages of the main pager and their tab labels: position 0 is the podcasts
 * list, 1 the playlists and 2 the episode player. getItem creates a new fragment for a position.
 * getPageTitle builds an upper-cased label, and for page 2 it checks the player's current state to
 * choose between currently playing and last played.
 */
package com.welbelia.podcastpicker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.welbelia.podcastpicker.logging.FileLog;
import com.welbelia.podcastpicker.model.PodcastPlayer;

import java.util.Locale;

class MainFragmentPagerAdapter extends FragmentPagerAdapter {
    private static final String TAG = "MainFragmentAdapter";
    private final Context context;

    MainFragmentPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Any position other than 1 or 2, including 0, yields the podcasts page.
        Fragment fragment;
        switch(position) {
            case 1 :
                fragment = new PlaylistsFragment();
                break;
            case 2 :
                fragment = new EpisodePlayerFragment();
                break;
            default :
                fragment = new PodcastsFragment();
                break;
        }
        if (PodcastPickerApp.DO_LOG) {
            FileLog.i(TAG, "getItem() [position: " + position + "]");
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Labels are upper-cased in the default locale. A position outside 0 to 2 gets an empty
        // label.
        Locale locale = Locale.getDefault();
        final String title;
        switch(position) {
            case 1:
                title = context.getString(R.string.title_playlists);
                break;

            case 2:
                final PodcastPlayer podcastPlayer = PodcastPlayer.getInstance(context);
                title = podcastPlayer.isPlaying() ? context.getString(R.string.title_currently_playing) : context.getString(R.string.title_last_played);
                break;

            case 0:
                title = context.getString(R.string.title_podcasts);
                break;

            default:
                title = "";
                break;

        }
        return title.toUpperCase(locale);
    }

    @Override
    public int getCount() {
        // This count must match the positions that getItem and getPageTitle handle.
        return 3;
    }
}
