/*
 * Draws a row of equal blocks, one per build step of a Buildable, behind the view's own image.
 * Each block's colour depends on whether the step comes before, at or after the current step and
 * on whether that step's status is MISSING_MATS or ITEM_MAX. The paint, spacing and colours are
 * static, set up by the first constructor and shared by every instance. Without an item nothing is
 * drawn, not even the image.
 */
package com.ixvavik.factory.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixvavik.factory.R;
import com.ixvavik.factory.items.Buildable;

public class BuildBar extends ImageView {

    private Buildable mItem;

    private static Paint sPaint;
    private static final int STEP_SPACING_DP = 1;
    private static int sSpacing;

    private static int sColorDone,
                       sColorNext,
                       sColorNextBlocked,
                       sColorIncomplete,
                       sColorIncompleteBlocked;

    public BuildBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (sPaint == null) {
            sPaint = new Paint();

            sSpacing = (int) (STEP_SPACING_DP * getResources().getDisplayMetrics().density);

            // Next and incomplete steps use the same colour resources, as do their blocked
            // versions, so with these resources the current step looks like later ones.
            sColorDone              = getResources().getColor(R.color.blue_active);
            sColorNext              = getResources().getColor(R.color.blue_transparent);
            sColorNextBlocked       = getResources().getColor(R.color.red_transparent);
            sColorIncomplete        = getResources().getColor(R.color.blue_transparent);
            sColorIncompleteBlocked = getResources().getColor(R.color.red_transparent);
        }
    }

    public void setItem(Buildable item) {
        mItem = item;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mItem != null) {
            int count = mItem.getBuildStepMax();

            int allWidth = canvas.getWidth() - getPaddingLeft() - getPaddingRight();
            // getBuildStepMax() must be above zero here. The remainder is centred: allWidth 103
            // and 4 steps give blockWidth 25 and a left offset of 1.
            int blockWidth = allWidth / count;
            int left = (allWidth - blockWidth * count) / 2 + getPaddingLeft();
            float spacing = sSpacing;

            // Shrink the spacing until each block is at least twice as wide as the spacing
            while (blockWidth - spacing < 2 * spacing) {
                spacing -= 0.5f;

                if (spacing < 0) {
                    spacing = 0;
                }
            }

            for (int i = 0; i < count; i++) {
                int color = sColorDone;

                Buildable.BuildStatus buildStatus = mItem.getBuildStatus(i);
                // Steps before the current one always use the done colour, whatever their status.
                boolean errorState = (buildStatus == Buildable.BuildStatus.MISSING_MATS ||
                        buildStatus == Buildable.BuildStatus.ITEM_MAX);

                if (i == mItem.getBuildStepCurrent()) {
                    color = errorState ? sColorNextBlocked : sColorNext;
                }
                else if (i > mItem.getBuildStepCurrent()) {
                    color = errorState ? sColorIncompleteBlocked : sColorIncomplete;
                }
                // Each block is inset by spacing on its left only and ends where the next cell
                // begins, so neighbours are separated by exactly spacing and the last block
                // reaches the grid's right edge.
                float blockLeft = left + blockWidth * i + spacing;
                float blockRight = blockLeft + blockWidth - spacing;
                drawBlock(canvas, blockLeft, blockRight, color);
            }

            // The image is drawn after the blocks, so it appears on top of them.
            super.onDraw(canvas);
        }
    }

    /**
     * Draws the rectangular block along the buildbar
     *
     * @param canvas The canvas for the BuildBar
     * @param left The left of the block
     * @param right The right of the block
     * @param color The color of the block
     */
    private void drawBlock(Canvas canvas, float left, float right, int color) {
        sPaint.setColor(color);
        canvas.drawRect(left, getPaddingTop(), right, canvas.getHeight() - getPaddingBottom(), sPaint);
    }
}
