/*
 * Counts build-step notices from the manufacturing manager and reports them as a per-interval
 * statistic sampled every second. The constructor registers a subscriber by posting an
 * add-subscriber event to the factory instead of subscribing directly, so counting starts only
 * once that event is handled. Each sample returns the count gathered since the last sample and
 * resets it.
 */
package com.ixvavik.factory.core;

import com.ixvavik.factory.ActivityFactory;
import com.ixvavik.factory.items.Subscribable;
import com.ixvavik.factory.items.Subscriber;
import com.ixvavik.factory.items.SubscriptonUtil;
import com.ixvavik.saveable.Save;

public class StatisticBuildSteps extends ManagerStats.Statistic {

    private final static int INTERVAL_MS = 1000;

    public StatisticBuildSteps() {
        super();
        Subscriber sub = new Subscriber() {
            @Override
            public boolean shouldExecuteOnUI() {
                return false;
            }

            @Override
            public void onError(Subscribable item, ErrorCode code) {
            }

            @Override
            public void onChange(Subscribable item, String key) {
                // Null keys are ignored here, unlike subscribers that use nullOrEquals.
                if (key != null && key.equals(ManagerManufacturing.SUBSCRIBER_KEY_BUILD_STEP)) {
                    mBuildStepCount++;
                }
            }
        };
        ActivityFactory.getFactory().postEvent(SubscriptonUtil.acquireEventSubscriber().set(
                ActivityFactory.getFactory().getManagerManufacturing(), sub, Subscriber.EventType.ADD));
    }

    /**
     * This initializer runs before the constructor body, so registration cannot reset a count that
     * is already being kept.
     */
    private int mBuildStepCount = 0;

    @Override
    public void addToSave(Save save, String keyPrefix) {
        super.addToSave(save, keyPrefix);
        // Saving the pending count keeps steps that arrive between two samples across a save and
        // restore.
        save.put(keyPrefix, "mBuildStepCount", mBuildStepCount);
    }

    @Override
    public void restoreFromSave(Save save, String keyPrefix) {
        super.restoreFromSave(save, keyPrefix);
        mBuildStepCount = save.getInt(keyPrefix, "mBuildStepCount");
    }

    @Override
    public int getIntervalMillis() {
        return INTERVAL_MS;
    }

    @Override
    public double getValue() {
        // Reading the value resets the counter, so each mark covers one interval: 4 steps in the
        // last second give 120.
        int value = mBuildStepCount;
        mBuildStepCount = 0;
        return value * 30;
    }

    @Override
    public int getMaxMarks() {
        return ManagerStats.MAX_MARKS_DEFAULT;
    }
}
