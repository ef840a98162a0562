/*
 * Supplies the two pages of the podcast screen and orders them by subscription: a subscribed
 * podcast opens on its episode list, others on the overview. getItem and getPageTitle read the
 * same flag so each title matches its page. For example, with subscribed false, position 0 gives a
 * PodcastFragment titled overview and position 1 gives an EpisodesFragment titled episodes.
 */
package com.welbelia.podcastpicker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.welbelia.podcastpicker.logging.FileLog;

import java.util.Locale;

class PodcastFragmentPagerAdapter extends FragmentPagerAdapter {

    private static final String TAG = "PodcastFragmentPagerAdapter";
    private final boolean subscribed;
    private final Context context;

    PodcastFragmentPagerAdapter(FragmentManager fragmentManager, Context context, boolean subscribed) {
        super(fragmentManager);
        this.context = context;
        this.subscribed = subscribed;
    }

    /**
     * The number of pages to display.
     */
    @Override
    public int getCount() {
        // Fixed at two pages, overview and episodes.
        return 2;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        Fragment result;

        switch (position) {
            case 1:
                result = subscribed ? new PodcastFragment() : new EpisodesFragment();
                break;
            case 0:
            // Any position other than 1 gets the same fragment as page 0.
            default:
                result = subscribed ? new EpisodesFragment() : new PodcastFragment();
                break;
        }
        if (PodcastPickerApp.DO_LOG)
            FileLog.i(TAG, "getItem() [position: " + position + "]");
        return result;
    }

    /**
     * The title of the page.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        // Positions other than 0 and 1 keep this empty title.
        String title = "";

        switch (position) {
            case 0:
                title = context.getString(subscribed ? R.string.episodes : R.string.overview);
                break;
            case 1:
                title = context.getString(subscribed ? R.string.overview : R.string.episodes);
                break;
        }

        // Titles are upper-cased using the default locale's rules.
        return title.toUpperCase(Locale.getDefault());
    }
}
