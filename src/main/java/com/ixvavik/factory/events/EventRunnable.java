/*
 * Wraps an arbitrary Runnable so it can travel through the event queue; equality is by identity
 * only.
 */
package com.ixvavik.factory.events;

public class EventRunnable extends Event {

    private final Runnable mRunnable;

    public EventRunnable(Runnable runnable) {
        mRunnable = runnable;
    }

    @Override
    public void go() {
        mRunnable.run();
    }

    @Override
    public boolean equals(Object other) {
        return this == other;
    }
}
