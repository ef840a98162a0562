/*
 * Contract for a page indicator tied to a ViewPager. It can attach at a start position, move to an
 * item, pass events to another listener, and refresh after the page set changes.
 */
package com.welbelia.podcastpicker;

import androidx.viewpager.widget.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    void setViewPager(ViewPager view);
    void setViewPager(ViewPager view, int initialPosition);
    void setCurrentItem(int item);
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
    void notifyDataSetChanged();
    @Override
    void onPageScrollStateChanged(int state);
    @Override
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
    @Override
    void onPageSelected(int position);
}
