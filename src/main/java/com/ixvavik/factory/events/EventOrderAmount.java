/*
 * Changes an item's inventory amount by a signed delta through the inventory manager. If sounds
 * are enabled, it plays the touch sound when adjustAmount reports the change as applied and the
 * block sound when it reports a refusal.
 */
package com.ixvavik.factory.events;

import com.ixvavik.factory.ActivityFactory;
import com.ixvavik.factory.SettingsManager;
import com.ixvavik.factory.SoundManager;
import com.ixvavik.factory.items.Item;

public class EventOrderAmount extends Event {

    private final Item mItem;
    private final int  mAmountChange;

    public EventOrderAmount(Item item, int amountChange) {
        mItem = item;
        mAmountChange = amountChange;
    }

    @Override
    public void go() {
        // The returned boolean is the only thing that picks the sound, so a refused change still
        // reaches the sound step.
        boolean adjusted = ActivityFactory.getFactory().getManagerInventory().adjustAmount(mItem, mAmountChange);
        if (SettingsManager.playSounds()) {
            SoundManager.playSound(adjusted ? SoundManager.SOUND_UI_TOUCH
                                            : SoundManager.SOUND_UI_BLOCK);
        }
    }

    /**
     * Identity only: two identical amount changes are separate events.
     */
    @Override
    public boolean equals(Object other) {
        return this == other;
    }
}
