/*
 * When run, forwards a tab index and a new badge count to the activity's setTabBadgeCount.
 */
package com.ixvavik.factory.events;

import com.ixvavik.factory.ActivityFactory;

public class EventBadging extends Event {

    private final int mTabIndex;
    private final int mNewCount;

    public EventBadging(int tabIndex, int newCount) {
        mTabIndex = tabIndex;
        mNewCount = newCount;
    }

    @Override
    public void go() {
        ActivityFactory.getActivity().setTabBadgeCount(mTabIndex, mNewCount);
    }

    /**
     * Identity only, so separate badge updates for the same tab never match.
     */
    @Override
    public boolean equals(Object other) {
        return this == other;
    }
}
