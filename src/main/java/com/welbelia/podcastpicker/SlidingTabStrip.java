/*
 * Paints on top of the tab views that SlidingTabLayout adds as children. onViewPagerPageChanged
 * stores the pager's page and scroll offset, then invalidate leads to onDraw, which draws the bar
 * and the dividers from that state. Colours come from the custom colorizer while one is set,
 * otherwise from the colour arrays, which repeat by position.
 */
package com.welbelia.podcastpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tab titles inside SlidingTabLayout. It draws a bar under the selected tab, sliding
 * towards the next tab while the pager is dragged, and a divider between neighbouring tabs.
 */
class SlidingTabStrip extends LinearLayout {
    /**
     * The dips are turned into pixels in the constructor from the screen density; at density 2.0
     * the bar is 6 px thick.
     */
    private static final int INDICATOR_THICKNESS_DIPS = 3;
    private static final int DIVIDER_THICKNESS_DIPS = 1;
    /**
     * Unlike the two dip values, this is a share of the strip's height.
     */
    private static final float DIVIDER_HEIGHT = 0.5f;

    private final Paint indicatorPaint = new Paint();
    private final Paint dividerPaint = new Paint();
    private final int indicatorThickness;

    private int selectedPosition;
    /**
     * Runs from 0 to just below 1; 0 means the bar rests on selectedPosition.
     */
    private float selectionOffset;

    private SlidingTabLayout.TabColorizer customTabColorizer;
    /**
     * With one colour in an array, every tab gets that colour, because of the modulo in
     * indicatorColor and dividerColor.
     */
    private int[] indicatorColors = {0xFF33B5E5};
    private int[] dividerColors = {Color.argb(0x20, 0, 0, 0)};

    SlidingTabStrip(Context context) {
        super(context);
        // A LinearLayout skips onDraw by default; without this line neither the bar nor the
        // dividers would appear.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        // The cast truncates: at density 1.5, 3 dips give 4 px, not 4.5.
        indicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * density);
        dividerPaint.setStrokeWidth((int) (DIVIDER_THICKNESS_DIPS * density));
    }

    /**
     * The colorizer wins over the arrays until one of the two setters below clears it.
     */
    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors) {
        // Setting plain colours drops a custom colorizer.
        customTabColorizer = null;
        indicatorColors = colors;
        invalidate();
    }

    void setDividerColors(int... colors) {
        customTabColorizer = null;
        dividerColors = colors;
        invalidate();
    }

    /**
     * The pager calls this repeatedly during a drag, so every frame is drawn from the latest
     * offset.
     */
    void onViewPagerPageChanged(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    /**
     * With two colours, position 3 uses index 3 % 2 = 1.
     */
    private int indicatorColor(int position) {
        return customTabColorizer != null ? customTabColorizer.getIndicatorColor(position)
                : indicatorColors[position % indicatorColors.length];
    }

    private int dividerColor(int position) {
        return customTabColorizer != null ? customTabColorizer.getDividerColor(position)
                : dividerColors[position % dividerColors.length];
    }

    /**
     * Mixes two colours: ratio 1 gives color1, ratio 0 gives color2.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        // Example: ratio 0.25 with red values 200 and 0 gives 50. Color.rgb makes the result fully
        // opaque, whatever alpha the inputs had.
        float inverse = 1f - ratio;
        return Color.rgb((int) (Color.red(color1) * ratio + Color.red(color2) * inverse),
                (int) (Color.green(color1) * ratio + Color.green(color2) * inverse),
                (int) (Color.blue(color1) * ratio + Color.blue(color2) * inverse));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        // When the selected page has no tab, no bar is drawn, but the dividers still are.
        if (childCount > 0 && selectedPosition < childCount) {
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = indicatorColor(selectedPosition);

            // While dragging, the bar moves and changes colour towards the next tab in proportion
            // to the offset.
            if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                // The last tab has no next tab, which is why the condition above excludes it.
                int nextColor = indicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // Using the offset as the ratio weights the next tab's colour more as the drag
                    // goes on; at 0.5 the two are mixed evenly.
                    color = blendColors(nextColor, color, selectionOffset);
                }
                View nextTitle = getChildAt(selectedPosition + 1);
                // Straight interpolation between the two tabs: a left of 0, a next left of 100 and
                // an offset of 0.3 give 30.
                left = (int) (selectionOffset * nextTitle.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() + (1f - selectionOffset) * right);
            }

            indicatorPaint.setColor(color);
            // The bar fills the bottom indicatorThickness pixels of the strip.
            canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
        }

        // Dividers sit vertically centred, at half the strip's height, after every tab but the
        // last.
        int dividerHeightPx = (int) (DIVIDER_HEIGHT * height);
        // A height of 48 px gives a 24 px divider starting at 12.
        int top = (height - dividerHeightPx) / 2;
        // childCount - 1 dividers; with zero or one tab the loop draws none.
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(dividerColor(i));
            canvas.drawLine(child.getRight(), top, child.getRight(), top + dividerHeightPx, dividerPaint);
        }
    }
}
