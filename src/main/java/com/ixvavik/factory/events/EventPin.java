/*
 * When run, asks the factory's item manager to pin one item.
 */
package com.ixvavik.factory.events;

import com.ixvavik.factory.ActivityFactory;
import com.ixvavik.factory.items.Item;

public class EventPin extends Event {

    private final Item mItem;

    public EventPin(Item item) {
        mItem = item;
    }

    @Override
    public void go() {
        ActivityFactory.getFactory().getManagerItems().pinItem(mItem);
    }

    @Override
    public boolean equals(Object other) {
        boolean result;
        if (other.getClass() != this.getClass()) {
            result = false;
        } else {
            EventPin otherEvent = (EventPin) other;
            // Events of the same class are equal when their items are equal, so two pin requests
            // for one item match.
            result = mItem.equals(otherEvent.mItem);
        }

        return result;
    }
}
