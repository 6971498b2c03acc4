/*
 * Draws one block for each slot of an ItemAutomated, side by side, filling the view's padded area.
 * Slots below the worker count take a colour from the worker's state and a fill level from its
 * percentage; later slots are drawn in the neutral colour. The paint, spacing and colour table are
 * static, set up by the first constructor and shared by every instance. Nothing is drawn until
 * setItem has been given an item.
 */
package com.ixvavik.factory.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixvavik.factory.R;
import com.ixvavik.factory.items.ItemAutomated;

public class AutomationBar extends View {

    private static Paint sPaint;
    private static int[] sColorMap;
    private static final int BLOCK_SPACING_DIP = 1;
    private static int sSpacing;

    private ItemAutomated mItem;

    public AutomationBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only the first instance builds the shared paint, spacing and colours; later instances
        // reuse them.
        if (sPaint == null) {
            sPaint = new Paint();

            sSpacing = (int) (BLOCK_SPACING_DIP * getResources().getDisplayMetrics().density);

            // Indexed by worker state ordinal; the last entry is for empty slots
            sColorMap = new int[4];
            // Entries 0 to 2 are chosen by State.ordinal(), so state ordinals must stay below 3;
            // index 3 is used for slots with no worker.
            sColorMap[0] = getResources().getColor(R.color.green_active);
            sColorMap[1] = getResources().getColor(R.color.orange_active);
            sColorMap[2] = getResources().getColor(R.color.red_active);
            sColorMap[3] = getResources().getColor(R.color.neutral);
        }
    }

    public void setItem(ItemAutomated item) {
        mItem = item;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mItem != null) {
            int workerCount = mItem.getWorkerCount();

            for (int i = 0; i < mItem.getMaxCount(); i++) {
                ItemAutomated.State state = null;

                // Slots past the worker count keep a null state, which selects the neutral colour
                // and a percentage of 0.
                if (i < workerCount) {
                    state = mItem.getWorkerState(i);
                }

                drawBlock(
                    canvas,
                    i,
                    state,
                    (state == null) ? 0 : mItem.getWorkerPercentage(i)
                );
            }
        }
    }

    private void drawBlock(Canvas canvas, int index, ItemAutomated.State state, float percentage) {
        int colorFull  = sColorMap[(state == null) ? sColorMap.length - 1 : state.ordinal()];
        // Swaps the alpha byte for 0x66, assuming the full colour is opaque: 0xFF336699 minus
        // 0xFF000000 gives 0x00336699, plus 0x66000000 gives 0x66336699.
        int colorEmpty = (colorFull - 0xFF000000) + 0x66000000;

        int allWidth = canvas.getWidth() - getPaddingLeft() - getPaddingRight();
        // The remainder of the integer division is split evenly on both sides: allWidth 103 and 4
        // slots give width 25 and an offset of 1, so slot 2 starts at paddingLeft + 1 + 50.
        int width = allWidth / mItem.getMaxCount();
        int left = (allWidth - width * mItem.getMaxCount()) / 2
                + getPaddingLeft()
                + width * index;
        int availableHeight = canvas.getHeight() - getPaddingTop() - getPaddingBottom();

        // Draw background and progress
        sPaint.setColor(colorEmpty);
        canvas.drawRect(left + sSpacing,
                        getPaddingTop(),
                        left + width - sSpacing,
                        canvas.getHeight() - getPaddingBottom(),
                        sPaint);
        sPaint.setColor(colorFull);
        // The fill runs from availableHeight * percentage below the top padding down to the
        // bottom, so it shrinks as percentage grows: a height of 40 and 0.25 fills the lower 30
        // pixels, and 0 fills the whole block.
        canvas.drawRect(left + sSpacing,
                        availableHeight * percentage + getPaddingTop(),
                        left + width - sSpacing,
                        canvas.getHeight() - getPaddingBottom(),
                        sPaint);
    }

}
