package com.welbelia.podcastpicker;

/**
 * Pager adapter that also supplies an icon resource for each page index.
 */
interface IconPagerAdapter {
    /**
     * @return the icon to be used as icon for a fragment.
     */
    int getIconResId(int index);

    /**
     * @return number of pages
     */
    int getCount();

}
