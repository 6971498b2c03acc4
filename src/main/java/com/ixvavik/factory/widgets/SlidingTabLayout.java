/*
 * Builds one TextView per adapter page inside a single horizontal LinearLayout and keeps their
 * look in step with the ViewPager. setViewPager must run first, because it fills mStrip and mTabs,
 * wires each tab's click to setCurrentItem and registers a page listener. Both the click path and
 * the page listener end in markSelected, which restyles every tab and scrolls the chosen one
 * toward the middle. setBadgeCount rebuilds a title from the adapter and reads mTabs and
 * mViewPager, so it depends on that earlier setup.
 */
package com.ixvavik.factory.widgets;

import android.content.Context;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvavik.factory.R;

/**
 * A scrolling strip of the pager's page titles. It follows the pager, marks the selected page and
 * selects a page when its title is tapped. A title can carry a badge count.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Padding in dp on all four sides of every tab. It is converted to pixels with the display
     * density, so at density 2 it becomes 24 px.
     */
    private static final int TAB_PADDING_DIP = 12;

    /**
     * The only child of this scroll view. It holds the tab views in adapter order, so child index
     * i is page i.
     */
    private final LinearLayout mStrip;
    private ViewPager mViewPager;
    /**
     * Parallel to mStrip's children and null until setViewPager has run, so setBadgeCount needs
     * setViewPager first.
     */
    private TextView[] mTabs;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to the full width when the tabs together are narrower,
        // and the weight on each tab shares out the extra space.
        setFillViewport(true);

        mStrip = new LinearLayout(context);
        addView(mStrip, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        // Clears tabs from an earlier call so that repeated calls do not stack titles.
        mStrip.removeAllViews();

        PagerAdapter adapter = viewPager.getAdapter();
        int padding = (int) (TAB_PADDING_DIP * getResources().getDisplayMetrics().density);
        // The page count is read once here, so pages added to the adapter later get no tab.
        mTabs = new TextView[adapter.getCount()];

        for (int i = 0; i < mTabs.length; i++) {
            // A per-iteration copy of i for the click listener, which needs an effectively final
            // value.
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    mViewPager.setCurrentItem(index);
                }
            });
            // Wrap width with weight 1 gives each tab its text width plus an equal share of any
            // spare width.
            mStrip.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            mTabs[i] = tab;
        }

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markSelected(position);
            }
        });
        // Styles the current page right away, since onPageSelected fires only on a later change.
        markSelected(viewPager.getCurrentItem());
    }

    /**
     * Shows count after the tab's title; 0 hides it.
     */
    public void setBadgeCount(int tab, int count) {
        // Starts from the adapter's plain title every time, so a new count replaces the old badge
        // instead of being appended to it.
        SpannableStringBuilder title = new SpannableStringBuilder(mViewPager.getAdapter().getPageTitle(tab));
        if (count != 0) {
            // start skips the space. For a title of length 5, start is 6, and after " 12" is
            // appended the red span covers indices 6 to 8.
            int start = title.length() + 1;
            title.append(' ').append(String.valueOf(count));
            title.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), start, title.length(), 0);
        }
        // Replaces the text but not the color set by markSelected, so only the count shows red.
        mTabs[tab].setText(title);
    }

    private void markSelected(int position) {
        for (int i = 0; i < mTabs.length; i++) {
            boolean selected = (i == position);
            mTabs[i].setSelected(selected);
            mTabs[i].setTextColor(getResources().getColor(selected ? R.color.blue_active : R.color.text_default));
            // Toggles only the underline bit, so the other paint flags the TextView already has
            // are kept.
            mTabs[i].setPaintFlags(selected ? mTabs[i].getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG : mTabs[i].getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }

        // bring the selected title into view
        View tab = mTabs[position];
        // Puts the tab's centre at this view's centre. A 200 px tab at left 600 in a 1000 px wide
        // view gives 600 - 400 = 200, and HorizontalScrollView clamps targets outside its scroll
        // range.
        smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
    }
}
