/*
 * Clears one statistic when run, and treats two clear requests for equal statistics as equal.
 */
package com.ixvavik.factory.events;

import com.ixvavik.factory.core.ManagerStats;

public class EventClearStats extends Event {

    private final ManagerStats.Statistic mStat;

    public EventClearStats(ManagerStats.Statistic stat) {
        mStat = stat;
    }

    @Override
    public void go() {
        mStat.clear();
    }

    @Override
    public boolean equals(Object other) {
        boolean result;
        // The class check comes before the cast, so an event of another class yields false instead
        // of a cast failure.
        if (other.getClass() != this.getClass()) {
            result = false;
        } else {
            EventClearStats otherEvent = (EventClearStats)other;
            result = mStat.equals(otherEvent.mStat);
        }

        return result;
    }
}
