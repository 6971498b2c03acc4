/*
 * A TextView that calls setText only when the new text is not equal to the last text passed
 * through setTextIfNeeded, skipping repeated identical updates. Text set through plain setText is
 * not tracked.
 */
package com.ixvavik.factory.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class SmartTextView extends TextView {

    private CharSequence mLastText = "";

    public SmartTextView(Context context) {
        super(context);
    }

    public SmartTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextIfNeeded(int resid) {
        setTextIfNeeded(getContext().getResources().getText(resid));
    }

    public void setTextIfNeeded(CharSequence text) {
        if(!text.equals(mLastText)) {
            mLastText = text;
            super.setText(mLastText);
        }
    }

}
