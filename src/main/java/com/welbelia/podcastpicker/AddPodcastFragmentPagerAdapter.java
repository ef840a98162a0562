/*
 * Supplies the add-podcast tabs to the pager. getItem builds a new fragment for each position,
 * getCount fixes the count at three, and getPageTitle returns the matching localized title in
 * upper case.
 */
package com.welbelia.podcastpicker;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.welbelia.podcastpicker.logging.FileLog;

import java.util.Locale;

class AddPodcastFragmentPagerAdapter extends FragmentPagerAdapter {

	private static final String TAG = "AddPodcastFragmentPagerAdapter";

	private final Context context;

	AddPodcastFragmentPagerAdapter(FragmentManager fragmentManager, Context context) {
		super(fragmentManager);
		this.context = context;
	}

	/**
	 * Return fragment with respect to Position .
	 */

	@Override
	public Fragment getItem(int position)
	{
        Fragment fragment;
        // Position 0 is search, 1 feed URL and 2 OPML import; any other value falls back to
        // search. This order must match getPageTitle and the "tab_idx" extra read by
        // AddPodcastActivity.
        switch (position) {
            case 1:
                fragment = new AddPodcastFeedUrlFragment();
                break;
            case 2:
                fragment = new ImportOPMLFragment();
                break;
            case 0:
            default:
                fragment = new PodcastSearchFragment();
                break;
        }

        if (PodcastPickerApp.DO_LOG)
			FileLog.i(TAG, "getItem() [position: " + position + "]");

        return fragment;
    }

	@Override
	public int getCount()
	{
		return 3;
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		// Titles are upper-cased with the device's default locale; a position outside 0 to 2
		// yields an empty title.
		Locale locale = Locale.getDefault();
        String title = "";
        switch (position) {
            case 0:
                title = context.getString(R.string.search);
                break;
            case 1:
                title = context.getString(R.string.feedUrl);
                break;
            case 2:
                title = context.getString(R.string.importOPML);
                break;
        }
        return title.toUpperCase(locale);
	}
}
