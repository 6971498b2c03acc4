package com.ixvavik.factory.widgets;

import com.ixvavik.factory.core.Updateable;

/** Stores a changing value that animates toward a target. */
public class AnimatedValue implements Updateable {
    /**
     * Step period, in the same units as the interval passed to update(). Movement is applied only
     * once this much interval has built up.
     */
    private static final int   UPDATE_INTERVAL              = 100;
    private static final float ACCOUNT_SPEED_MIN_LOW_ACCURACY  = 0.01f;
    private static final float ACCOUNT_SPEED_MIN_HIGH_ACCURACY = 0.001f;
    private static final float ACCOUNT_SPEED_MULTIPLIER        = 0.002f;

    public static enum ValueAccuracy {
        LOW, HIGH
    }
    private ValueAccuracy mAccuracy;

    private double mValueTarget;
    private double mValue;

    /* So that the very first update always happens immediately */
    private int    mUpdateTimer            = UPDATE_INTERVAL + 1;

    /**
     * Create an AnimatedValue with an initial value.
     * @param initialValue the starting value
     */
    public AnimatedValue(float initialValue) {
        mValue = initialValue;
        mValueTarget = initialValue;
    }

    /**
     * Until this is set the accuracy is null, which selects the low-accuracy minimum speed.
     */
    public void setAccuracy(ValueAccuracy accuracy) {
        mAccuracy = accuracy;
    }

    /**
     * The final value this is approaching.
     * @return the target value
     */
    public double getValueTarget() {
        return mValueTarget;
    }

    /**
     * The current actual displayed value.
     * @return the value
     */
    public double getValueDisplay() {
        return mValue;
    }

    /**
     * Sets a new target value. The AnimatedValue will automatically transition toward that value as soon
     * as its update() method is called.
     *
     * @param valueTarget the new target value
     */
    public void setValueTarget(double valueTarget) {
        mValueTarget = valueTarget;
    }

    @Override
    public void update(int interval) {
        // Once the target is reached the timer stays at 0. A later target therefore waits a full
        // interval before the first step; only the very first update is immediate.
        if (mValue != mValueTarget) {
            mUpdateTimer += interval;

            if (mUpdateTimer >= UPDATE_INTERVAL) {
                boolean decreasing = (mValueTarget < mValue);
                double accountMinimumSpeed = (mAccuracy == ValueAccuracy.HIGH) ? ACCOUNT_SPEED_MIN_HIGH_ACCURACY : ACCOUNT_SPEED_MIN_LOW_ACCURACY;
                // Speed per interval unit is 0.2% of the remaining distance, with a floor. Value 0
                // and target 1000 with 100 units built up give speed 2 and a step of 200.
                double adjustSpeed = Math.max(accountMinimumSpeed,
                        Math.abs(mValue - mValueTarget) * ACCOUNT_SPEED_MULTIPLIER);
                // Scaling by the built-up timer makes long frames move proportionally further.
                mValue += mUpdateTimer * adjustSpeed * (decreasing ? -1 : 1);

                // Clamping an overshoot lands exactly on the target, so isAnimating() turns false.
                if (decreasing && mValue < mValueTarget || !decreasing && mValue > mValueTarget) {
                    mValue = mValueTarget;
                }

                mUpdateTimer = 0;
            }
        }
    }

    /**
     * Whether or not this value is in the process of transitioning to a new value.
     * @return true if the target and actual values don't match
     */
    public boolean isAnimating() {
        return mValue != mValueTarget;
    }
}
