/*
 * Restarts the game through ActivityFactory.restartGame when run.
 */
package com.ixvavik.factory.events;

import com.ixvavik.factory.ActivityFactory;

public class EventRestart extends Event {

    @Override
    public void go() {
        ActivityFactory.restartGame();
    }

    @Override
    public boolean equals(Object other) {
        // The event holds no state, so any two restart events are equal.
        return other.getClass() == this.getClass();
    }
}
