/*
 * Lays out children as a grid of equal cells, each as wide and tall as the largest non-header
 * child including margins, while ExpandingGridLayoutHeader children take a full row of their own.
 * onMeasure finds the cell size, counts grid items and header heights, and simulates the row
 * breaks to get the total height. It keeps these in fields that onLayout reads, so layout relies
 * on a measure pass having run first. The grid is centred horizontally by splitting the width left
 * over after whole columns, and headers are narrowed to the same centred width. The layout-params
 * overrides make every child carry MarginLayoutParams.
 */
package com.ixvavik.factory.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewGroup that supports section headers. The grid will expand to fill
 * the width of the View's measured dimension.
 *
 * @see com.ixvavik.factory.widgets.ExpandingGridLayoutHeader
 */
public class ExpandingGridLayout extends ViewGroup {

    /**
     * Filled in by onMeasure and read by onLayout.
     */
    private int mMaxChildWidth = 0;
    private int mMaxChildHeight  = 0;
    private int mGridItemCount  = 0;
    private int mTotalHeadersHeight = 0;

    public ExpandingGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * These four overrides make every child carry MarginLayoutParams, which the casts in onMeasure
     * and onLayout rely on.
     */
    @Override
    public MarginLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected MarginLayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected MarginLayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mMaxChildWidth = 0;
        mMaxChildHeight = 0;
        mGridItemCount = 0;
        mTotalHeadersHeight = 0;

        // Children may be at most as wide as this view, with no limit on their height.
        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
            MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST
        );
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
            MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.UNSPECIFIED
        );
        measureChildren(childWidthMeasureSpec, childHeightMeasureSpec);

        // First measure everything
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);

            if (v.getVisibility() != GONE) {
                MarginLayoutParams mp = (MarginLayoutParams) v.getLayoutParams();

                // A header's height, margins included, is added to a separate total; only the
                // other children set the cell size and item count.
                if (v instanceof ExpandingGridLayoutHeader) {
                    mTotalHeadersHeight += v.getMeasuredHeight()
                            + mp.topMargin + mp.bottomMargin;
                }
                else {
                    mGridItemCount++;

                    mMaxChildWidth = Math.max(mMaxChildWidth,
                            v.getMeasuredWidth() + mp.leftMargin + mp.rightMargin);
                    mMaxChildHeight = Math.max(mMaxChildHeight,
                            v.getMeasuredHeight() + mp.topMargin + mp.bottomMargin);
                }
            }
        }

        // Look at how many grid items we have so we can measure the height
        int innerLeft = getPaddingLeft();
        // resolveSize returns the spec's size for EXACTLY and AT_MOST, and Integer.MAX_VALUE for
        // UNSPECIFIED.
        int innerRight = resolveSize(Integer.MAX_VALUE, widthMeasureSpec) - getPaddingRight();
        int innerWidth = innerRight - innerLeft;

        int rowCount = 1, colIndex = 0, gridItemsLaidOut = 0;
        // With an inner width of 300 and cells 90 wide there are 3 columns, leaving 30 pixels.
        int columns = (mGridItemCount == 0) ? 0 : innerWidth / mMaxChildWidth;
        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);

            if (v.getVisibility() != GONE) {
                if (v instanceof ExpandingGridLayoutHeader) {
                    // A header starts a new row unless the current row is empty
                    if (colIndex != 0 && gridItemsLaidOut < mGridItemCount) {
                        rowCount++;
                        colIndex = 0;
                    }
                }
                else {
                    // If the row is full, start a new row
                    if (colIndex == columns) {
                        rowCount++;
                        colIndex = 0;
                    }
                    gridItemsLaidOut++;
                    colIndex++;
                }
            }
        }

        // The height is the number of rows times the cell height, plus the headers and padding.
        // For example, 7 items in 3 columns with no headers give 3 rows, so cells 100 tall need
        // 300 plus padding.
        setMeasuredDimension(widthMeasureSpec,
                resolveSize(rowCount * mMaxChildHeight + mTotalHeadersHeight
                        + getPaddingTop() + getPaddingBottom(),
                        heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int innerLeft = getPaddingLeft();
        int innerTop = getPaddingTop();
        int innerRight = getMeasuredWidth() - getPaddingRight();
        int innerWidth = innerRight - innerLeft;
        int width, height;

        // For an inner width of 300 and cells 90 wide, layoutWidth is 270 and each side gets 15;
        // with no columns the margin is 0.
        int columns = (mGridItemCount == 0) ? 0 : innerWidth / mMaxChildWidth;
        int layoutWidth = (columns == 0) ? innerWidth : (columns * mMaxChildWidth);
        int centeringMargin = (innerWidth - layoutWidth) / 2;

        int curLeft = innerLeft;
        int curTop = innerTop;

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);

            if (v.getVisibility() != GONE) {
                MarginLayoutParams mp = (MarginLayoutParams) v.getLayoutParams();

                width = v.getMeasuredWidth();
                height = v.getMeasuredHeight();

                if (v instanceof ExpandingGridLayoutHeader) {
                    // Wrap to new row if current row is not empty
                    if (curLeft > innerLeft) {
                        curLeft = innerLeft;
                        curTop += mMaxChildHeight;
                    }

                    // The header is measured again to fit the centred grid width less its margins,
                    // while keeping its measured height.
                    v.measure(
                        MeasureSpec.makeMeasureSpec(
                            (innerWidth - 2 * centeringMargin - mp.leftMargin - mp.rightMargin),
                            MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                    );

                    v.layout(
                        (innerLeft + mp.leftMargin + centeringMargin),
                        curTop + mp.topMargin,
                        (innerRight - mp.rightMargin - centeringMargin),
                        curTop + height + mp.topMargin
                    );
                    // The next row starts below the header and its margins; curLeft is already
                    // back at innerLeft.
                    curTop += height + mp.topMargin + mp.bottomMargin;
                }
                else {
                    // Wrap to new row if we can't fill the next cell; cells are mMaxChildWidth wide,
                    // as onMeasure counts them.
                    if (curLeft + mMaxChildWidth > innerRight) {
                        curLeft = innerLeft;
                        curTop += mMaxChildHeight;
                    }

                    // The child keeps its own measured width inside the cell, so a narrower child
                    // sits at the cell's left edge.
                    v.layout(
                        curLeft + mp.leftMargin + centeringMargin,
                        curTop + mp.topMargin,
                        curLeft + width + mp.leftMargin + centeringMargin,
                        curTop + height + mp.topMargin
                    );
                    curLeft += mMaxChildWidth;
                }
            }
        }
    }

}
