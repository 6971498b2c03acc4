/*
 * Changes a supply item's amount by a signed delta through the supply manager. If sounds are
 * enabled, it plays the touch sound when the change is applied and the block sound when it is
 * refused.
 */
package com.ixvavik.factory.events;

import com.ixvavik.factory.ActivityFactory;
import com.ixvavik.factory.SettingsManager;
import com.ixvavik.factory.SoundManager;
import com.ixvavik.factory.items.ItemSupply;

public class EventSupplyAmount extends Event {

    private final ItemSupply mItem;
    private final int        mAmountChange;

    public EventSupplyAmount(ItemSupply item, int change) {
        mItem = item;
        mAmountChange = change;
    }

    @Override
    public void go() {
        // The third argument is always false here, and the returned flag alone decides which sound
        // plays.
        boolean adjusted = ActivityFactory.getFactory().getManagerSupply().adjustAmount(mItem, mAmountChange, false);
        if (SettingsManager.playSounds()) {
            SoundManager.playSound(adjusted ? SoundManager.SOUND_UI_TOUCH
                                            : SoundManager.SOUND_UI_BLOCK);
        }
    }

    /**
     * Identity only: two identical supply changes are separate events.
     */
    @Override
    public boolean equals(Object other) {
        return this == other;
    }
}
