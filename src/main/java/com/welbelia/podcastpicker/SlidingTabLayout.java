/*
 * Shows a horizontally scrolling row of page titles that stays in step with a ViewPager.
 * setViewPager clears the inner SlidingTabStrip, registers an InternalViewPagerListener and adds
 * one TextView per adapter page; clicking a title selects that page. While pages move, the
 * listener passes the position and fraction to the strip and scrolls the row so the current tab
 * sits about mTitleOffset pixels from the left edge. Each page event is then forwarded to the
 * listener given to setOnPageChangeListener. Color setters pass straight through to the strip.
 */
package com.welbelia.podcastpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class SlidingTabLayout extends HorizontalScrollView {
    private static final int TAB_VIEW_PADDING_DIPS = 16;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 12;
    private static final int TITLE_OFFSET_DIPS = 24;

    /**
     * This is TITLE_OFFSET_DIPS converted to pixels. At a density of 2.0 it is 48 px.
     */
    private final int mTitleOffset;

    private final SlidingTabStrip mTabStrip;

    private ViewPager mViewPager;
    /**
     * This receives every page event after the tab row has been updated. It may be null.
     */
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

    public interface TabColorizer {

        int getIndicatorColor(int position);

        int getDividerColor(int position);

    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * This starts at 0, which equals SCROLL_STATE_IDLE, so onPageSelected moves the strip
         * until the first state change arrives.
         */
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabCount = mTabStrip.getChildCount();
            // Positions with no matching tab are ignored completely, and the outer listener is not
            // called for them either.
            if ((tabCount == 0) || (position < 0) || (position >= tabCount)) {
                return;
            }

            mTabStrip.onViewPagerPageChanged(position, positionOffset);

            View selectedTitle = mTabStrip.getChildAt(position);
            // The row moves in proportion to the swipe. With a 200 px tab at offset 0.25, it
            // shifts 50 px past the tab's left edge.
            int extraOffset = (selectedTitle != null)
                    ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;
            scrollToTab(position, extraOffset);

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset,
                        positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // When the pager is dragging or settling, onPageScrolled already positions the strip.
            // Only a selection made while idle has to move it here.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }

    }

    /**
     * The index is found by identity among the strip's children, and a view outside the strip does
     * nothing. It depends on mViewPager, which is set before any tab gets this listener.
     */
    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                if (v == mTabStrip.getChildAt(i)) {
                    mViewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    private SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        mTitleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

        mTabStrip = new SlidingTabStrip(context);
        // The strip is the only child of this HorizontalScrollView and holds one view per tab.
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = mViewPager.getAdapter();

        if (adapter != null) {
            final TabClickListener tabClickListener = new TabClickListener();
            // One tab is made per page, and all tabs share one click listener. A pager without an
            // adapter leaves the strip empty.
            for (int i = 0; i < adapter.getCount(); i++) {
                TextView tabTitleView = new TextView(getContext());
                tabTitleView.setText(adapter.getPageTitle(i));

                tabTitleView.setOnClickListener(tabClickListener);

                mTabStrip.addView(tabTitleView);
            }
        }
    }

    /**
     * The target is the tab's left edge plus the offset, minus mTitleOffset except for the first
     * tab at rest. For example, a left edge of 300, an offset of 50 and a title offset of 48 give
     * 302, while tab 0 with no offset gives 0.
     */
    private void scrollToTab(int tabIndex, int locationOffset) {
        final int tabCount = mTabStrip.getChildCount();
        if (tabCount == 0 || tabIndex < 0 || tabIndex >= tabCount) {
            return;
        }

        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + locationOffset;

            if (tabIndex > 0 || locationOffset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the offset
                targetScrollX -= mTitleOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }


    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.setCustomTabColorizer(tabColorizer);
    }

    public void setDividerColors(int... colors) {
        mTabStrip.setDividerColors(colors);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // After reattaching, the row scrolls back to the pager's current tab.
        if (mViewPager != null) {
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    public void setCustomTabView(int layoutResId, int textViewId) {
    }

    /**
     * Only one outer listener is kept, and a new call replaces the previous one.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.setSelectedIndicatorColors(colors);
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs are removed first, so passing null leaves the row empty and with no pager.
        mTabStrip.removeAllViews();

        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

}
