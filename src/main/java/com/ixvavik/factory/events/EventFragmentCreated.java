/*
 * Runs follow-up work when a fragment of a given type has been created. For SALES it calls
 * notifySubscribersAllAdded on the factory's sales manager, and two events match when their types
 * match.
 */
package com.ixvavik.factory.events;

import com.ixvavik.factory.ActivityFactory;

/** Used for events when a Fragment gets created */
public class EventFragmentCreated extends Event {

    public enum Type {
        SALES,
    }

    private final Type mType;

    public EventFragmentCreated(Type type) {
        mType = type;
    }

    @Override
    public void go() {
        // SALES is the only value, so any Type added later does nothing here until it gets its own
        // case.
        switch (mType) {
            case SALES:
                ActivityFactory.getFactory().getManagerSales().notifySubscribersAllAdded();
                break;
        }
    }

    @Override
    public boolean equals(Object other) {
        boolean result;
        if (other.getClass() != this.getClass()) {
            result = false;
        } else {
            EventFragmentCreated otherEvent = (EventFragmentCreated)other;
            // Enum values are compared, so two SALES events are equal.
            result = mType.equals(otherEvent.mType);
        }

        return result;
    }
}
