/*
 * Keeps a row of tabs matched to a ViewPager. setViewPager registers this view as the pager's
 * listener and builds one tab per adapter page in notifyDataSetChanged. A tap on a tab sets the
 * pager's item, the pager reports onPageSelected, and setCurrentItem then marks that tab and
 * scrolls it into view. notifyDataSetChanged reads the pager without checking for null, so
 * setViewPager has to come first.
 */
package com.welbelia.podcastpicker;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Row of tabs for a ViewPager, one TextView per page showing the page title in upper case. A tap
 * on a tab selects its page; page changes mark the selected tab and are passed on to the listener
 * set with setOnPageChangeListener.
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {
    /**
     * Used on all four sides of every tab, converted to pixels each time the tabs are rebuilt.
     */
    private static final int TAB_PADDING_DIPS = 12;

    private final LinearLayout tabLayout;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the row to the full width when the tabs fit, so the equal weights share that
        // width.
        setFillViewport(true);
        tabLayout = new LinearLayout(context);
        // LayoutParams here resolves to FrameLayout's, the parent class of HorizontalScrollView.
        addView(tabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void onTabClick(View tab) {
        // A tab dropped by a rebuild has index -1, which the check below ignores.
        int index = tabLayout.indexOfChild(tab);
        if (viewPager != null && index >= 0)
            viewPager.setCurrentItem(index);
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Binding again, also to the same pager with a new adapter, rebuilds the tabs.
        if (viewPager != null)
            viewPager.removeOnPageChangeListener(this);
        viewPager = view;
        // Registered before the tabs are built, so no page change after binding is missed.
        view.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        // Needs the tabs from setViewPager, so the order of the two calls matters.
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        if (viewPager == null)
            return;
        // Only the marked tab's text is bold, so the selection shows without a separate indicator.
        viewPager.setCurrentItem(item);
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            TextView tab = (TextView) tabLayout.getChildAt(i);
            tab.setSelected(i == item);
            tab.setTypeface(i == item ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
        View selectedTab = tabLayout.getChildAt(item);
        // getChildAt returns null for an index with no tab. The scroll is posted so that it runs
        // after layout, when new tabs have their positions; it centres the tab: left 300, width
        // 100 and a 400 px view give 150.
        if (selectedTab != null)
            post(() -> smoothScrollTo(selectedTab.getLeft() - (getWidth() - selectedTab.getWidth()) / 2, 0));
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds the tabs from the pager's adapter, one per page.
     */
    @Override
    public void notifyDataSetChanged() {
        tabLayout.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // Without an adapter the row stays empty.
        int count = adapter != null ? adapter.getCount() : 0;
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TAB_PADDING_DIPS, getResources().getDisplayMetrics());
        for (int i = 0; i < count; i++) {
            CharSequence title = adapter.getPageTitle(i);
            // 0 means no icon, as updateTab expects.
            int iconResId = adapter instanceof IconPagerAdapter ? ((IconPagerAdapter) adapter).getIconResId(i) : 0;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setFocusable(true);
            tab.setOnClickListener(this::onTabClick);
            // Width 0 with weight 1 gives every tab an equal share of the row.
            tabLayout.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            updateTab(i, title == null ? "" : title.toString().toUpperCase(), iconResId);
        }
        // Skipped for an empty row, which has no tab to mark.
        if (count > 0)
            setCurrentItem(viewPager.getCurrentItem());
        requestLayout();
    }

    /**
     * Relabels one tab; iconResId 0 shows no icon.
     */
    public void updateTab(int index, String title, int iconResId) {
        // An index with no tab changes nothing.
        TextView tab = (TextView) tabLayout.getChildAt(index);
        if (tab != null) {
            tab.setText(title);
            // The icon goes to the left of the title; 0 removes it.
            tab.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Scroll events are only forwarded; the tabs react only to onPageSelected.
        if (listener != null)
            listener.onPageScrollStateChanged(state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null)
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // The tab is marked before the listener hears of the change.
        setCurrentItem(position);
        if (listener != null)
            listener.onPageSelected(position);
    }
}
