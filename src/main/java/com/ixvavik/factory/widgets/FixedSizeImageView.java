/*
 * ImageView that passes only its first requestLayout call to the superclass and ignores every
 * later one.
 */
package com.ixvavik.factory.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FixedSizeImageView extends ImageView {

    private boolean mLayoutComplete = false;

    public FixedSizeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void requestLayout() {
        if (mLayoutComplete) {
            return;
        }

        // Make sure we only ever lay out once
        super.requestLayout();
        mLayoutComplete = true;
    }

}
