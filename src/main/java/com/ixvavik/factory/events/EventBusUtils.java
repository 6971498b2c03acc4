/*
 * Drains a concurrent event queue by polling each event and running it in order. The nested
 * runnable wraps that drain with a flag that reports whether a drain is in progress.
 */
package com.ixvavik.factory.events;

import java.util.concurrent.ConcurrentLinkedQueue;

public class EventBusUtils {

    public static class EventBusRunnable implements Runnable {

        private ConcurrentLinkedQueue<Event> mBus;
        private boolean mExecutingUIBus = false;

        public void setBus(ConcurrentLinkedQueue<Event> bus) {
            mBus = bus;
        }

        public boolean isExcuting() {
            return mExecutingUIBus;
        }

        @Override
        public void run() {
            // setBus must be called before run, because loopBus reads the queue's emptiness
            // straight away.
            mExecutingUIBus = true;
            loopBus(mBus);
            mExecutingUIBus = false;
        }
    }

    public static void loopBus(ConcurrentLinkedQueue<Event> bus) {
        // Emptiness is checked before each poll, so events added during the drain run in the same
        // pass.
        while (!bus.isEmpty()) {
            Event event = bus.poll();
            event.go();
        }
    }
}
