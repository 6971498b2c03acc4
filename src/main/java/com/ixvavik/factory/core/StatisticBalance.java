/*
 * Records the current account balance as a statistic sampled every second, keeping the default
 * number of marks.
 */
package com.ixvavik.factory.core;

import com.ixvavik.factory.ActivityFactory;
import com.ixvavik.saveable.Save;

public class StatisticBalance extends ManagerStats.Statistic {

    private final static int INTERVAL_MS = 1000;

    @Override
    public void addToSave(Save save, String keyPrefix) {
        super.addToSave(save, keyPrefix);
    }

    @Override
    public void restoreFromSave(Save save, String keyPrefix) {
        super.restoreFromSave(save, keyPrefix);
    }

    @Override
    public int getIntervalMillis() {
        return INTERVAL_MS;
    }

    @Override
    public double getValue() {
        // Reads the balance live at each sample, so nothing of its own needs saving beyond the
        // base class state.
        return ActivityFactory.getFactory().getManagerFinance().getAccountBalance();
    }

    @Override
    public int getMaxMarks() {
        return ManagerStats.MAX_MARKS_DEFAULT;
    }
}
