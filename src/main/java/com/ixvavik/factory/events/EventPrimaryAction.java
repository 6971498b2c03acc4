/*
 * Runs a screen's primary action. SUPPLY calls commitPurchase on the supply manager and INVENTORY
 * calls createOrder on the inventory manager.
 */
package com.ixvavik.factory.events;

import com.ixvavik.factory.ActivityFactory;

public class EventPrimaryAction extends Event {

    public enum Target {
        SUPPLY,
        INVENTORY,
    }

    private final Target mTarget;

    public EventPrimaryAction(Target target) {
        mTarget = target;
    }

    @Override
    public void go() {
        // Each Target maps to exactly one manager call; a value with no case does nothing.
        switch (mTarget) {
            case SUPPLY:
                ActivityFactory.getFactory().getManagerSupply().commitPurchase();
                break;
            case INVENTORY:
                ActivityFactory.getFactory().getManagerInventory().createOrder();
                break;
        }
    }

    @Override
    public boolean equals(Object other) {
        boolean result;
        if (other.getClass() != this.getClass()) {
            result = false;
        } else {
            EventPrimaryAction otherEvent = (EventPrimaryAction)other;
            // Events are equal when their targets match; for example, two INVENTORY events compare
            // equal.
            result = mTarget.equals(otherEvent.mTarget);
        }

        return result;
    }
}
