/*
 * Sets an automated item's paused state when run. If sounds are enabled in settings, it plays the
 * machine stop sound when pausing and the start sound when resuming.
 */
package com.ixvavik.factory.events;

import com.ixvavik.factory.SettingsManager;
import com.ixvavik.factory.SoundManager;
import com.ixvavik.factory.items.ItemAutomated;

public class EventAutomatedPause extends Event {

    private final ItemAutomated mTarget;
    private final boolean mPaused;

    public EventAutomatedPause(ItemAutomated target, boolean paused) {
        mTarget = target;
        mPaused = paused;
    }

    @Override
    public void go() {
        mTarget.setPaused(mPaused);
        if (SettingsManager.playSounds()) {
            SoundManager.playSound(mPaused ? SoundManager.SOUND_MACHINE_STOP
                                           : SoundManager.SOUND_MACHINE_START);
        }
    }

    /**
     * Identity equality: two events with the same target and the same state are still distinct.
     */
    @Override
    public boolean equals(Object other) {
        return this == other;
    }
}
