/*
 * Draws a thin divider between the items of a RecyclerView, using the theme's standard list
 * divider drawable. getItemOffsets reserves a gap after each item, below it for vertical lists or
 * to its right for horizontal ones, sized to the drawable's intrinsic height or width. onDraw then
 * paints the drawable into exactly that gap for every visible child, so the two methods must agree
 * on orientation and size.
 */
package com.welbelia.podcastpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 *
 * Divider Decoration for Recycler View Items
 * Divider line will be drawn as a separator between two recycler view items.
 * The divider can be vertical or horizontal.
 *
 */
class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * The theme attributes resolved in the constructor; only index 0 is read.
     */
    private static final int[] ATTRS = new int[]{
            // using the default divider
            android.R.attr.listDivider
    };


    /**
     * Its intrinsic width or height sets both the reserved gap and the painted strip.
     */
    private final Drawable mDivider;
    private int mOrientation;
    private static final int HORIZONTAL_LIST = 0;

    static final int VERTICAL_LIST = 1;


    /**
     * Orientation must be 0 (horizontal) or 1 (vertical); any other value makes setOrientation
     * throw IllegalArgumentException.
     */
    DividerItemDecoration(Context context, int orientation) {
        // get layout of divider from the default resources
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        mDivider = a.getDrawable(0);
        // The TypedArray is released once the drawable has been read from it.
        a.recycle();
        setOrientation(orientation);
    }


    /**
     * Draws horizontal separator between two items
     */
    private void drawHorizontal(Canvas c, RecyclerView parent) {
        // The divider spans the parent's full height inside its top and bottom padding.
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
            // The strip starts just past the child's right margin, the same place getItemOffsets
            // left empty; for example, a child ending at x=300 with a 4px margin and a 2px-wide
            // divider gives bounds 304 to 306.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + mDivider.getIntrinsicWidth();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }


    /**
     * Draws vertical separator between two items
     */
    private void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
            // The strip starts just below the child's bottom margin and fills the gap
            // getItemOffsets reserved under it.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }


    /**
     *  Sets the orientation for this divider
     */
    private void setOrientation(int orientation) {
        // HORIZONTAL_LIST is private, so outside callers can only pass VERTICAL_LIST or the
        // literal 0.
        if (orientation != HORIZONTAL_LIST && orientation != VERTICAL_LIST) {
            throw new IllegalArgumentException("invalid orientation");
        }
        mOrientation = orientation;
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom or right side gets an offset, so even the last item gets a trailing gap
        // that onDraw fills.
        if (mOrientation == VERTICAL_LIST) {
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
        }
    }


    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mOrientation == VERTICAL_LIST) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }


}
