/*
 * Runs the wrapped order's doAction when run.
 */
package com.ixvavik.factory.events;

import com.ixvavik.factory.items.Order;

public class EventOrderAction extends Event {

    private final Order mOrder;

    public EventOrderAction(Order order) {
        mOrder = order;
    }

    @Override
    public void go() {
        mOrder.doAction();
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (this.getClass() == other.getClass()) {
            EventOrderAction event = (EventOrderAction) other;
            // The two events match only when they wrap the very same Order instance; the
            // comparison is by reference, not by equals.
            if (this.mOrder == event.mOrder)
                result = true;
        }

        return result;
    }
}
