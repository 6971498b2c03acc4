/*
 * Header for a grid section that shows how many of the section's entries are discovered, out of
 * the total, in its R.id.label_grid_count child and sets a matching accessibility description.
 */
package com.ixvavik.factory.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ixvavik.factory.AccessibilityHelper;
import com.ixvavik.factory.R;

public class ExpandingGridLayoutHeader extends RelativeLayout {

    private SmartTextView mCountView;

    public ExpandingGridLayoutHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateCount(int discovered, int total) {
        // The child is looked up on first use and cached, so the layout must contain this id
        // before updateCount is called.
        if (mCountView == null) {
            mCountView = (SmartTextView) findViewById(R.id.label_grid_count);
        }

        // When every entry is discovered, only the total is shown, using the all-discovered
        // strings.
        if (discovered == total) {
            mCountView.setTextIfNeeded(getResources().getString(
                    R.string.label_section_count_all, total));

            AccessibilityHelper.setDescription(mCountView, R.string.accessibility_section_count, total);
        }
        else {
            mCountView.setTextIfNeeded(getResources().getString(
                    R.string.label_section_count_discovered, discovered, total));

            AccessibilityHelper.setDescription(mCountView, R.string.accessibility_section_count_discovered,
                    discovered, total);
        }
    }

}
