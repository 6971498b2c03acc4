/*
 * Drives the game on its own thread, calling the factory's update with the milliseconds elapsed
 * since the last tick and then sleeping for a rate set by the lifecycle. onStart starts the thread
 * at the foreground rate, onResume switches to the focused rate, onPause drops back to foreground,
 * and onStop ends the thread.
 */
package com.ixvavik.factory.core;

import android.os.SystemClock;

import com.ixvavik.factory.ELog;

public class UpdateLoop {

    private static final int UPDATE_RATE_FOCUSED = 20;
    private static final int UPDATE_RATE_FOREGROUND = 100;
    private static final int UPDATE_RATE_BACKGROUND = 1000;

    private final Factory mFactory;
    /**
     * Sleep time in milliseconds between ticks; the updater thread reads it on every pass, so a
     * new rate applies from the next sleep.
     */
    private int mUpdateTimer = UPDATE_RATE_BACKGROUND;

    public UpdateLoop(Factory factory) {
        mFactory = factory;
    }

    public void onCreate() {

    }

    public void onStart() {
        mUpdateTimer = UPDATE_RATE_FOREGROUND;

        // Any earlier updater is told to stop so that two loops never tick the factory at once.
        if (mUpdater != null) {
            mUpdater.kill();
        }
        mUpdater = new Updater();
        mUpdaterThread = new Thread(mUpdater);
        mUpdaterThread.start();
    }

    public void onResume() {
        mUpdateTimer = UPDATE_RATE_FOCUSED;
        synchronized (mUpdaterThread) {
            if(mUpdaterThread != null) {
                // Wakes the thread from a possibly long sleep so the faster focused rate takes
                // effect at once.
                mUpdaterThread.interrupt();
            }
        }
    }

    public void onPause() {
        mUpdateTimer = UPDATE_RATE_FOREGROUND;
    }

    public void onStop() {
        mUpdater.kill();
        // The interrupt cuts the current sleep short, so the loop sees the kill flag and exits
        // without waiting out a full interval.
        mUpdaterThread.interrupt();
        mUpdater = null;
        mUpdaterThread = null;
    }

    public void onDestroy() {

    }

    private class Updater implements Runnable {
        private boolean mUpdating = true;
        private long mLastTime;

        public void kill() {
            mUpdating = false;
        }

        @Override
        public void run() {
            ELog.v("Updater.run");
            mLastTime = SystemClock.elapsedRealtime();
            while (mUpdating) {
                int tickDelta = getDelta();
                mFactory.update(tickDelta);
                try {
                    Thread.sleep(mUpdateTimer);
                } catch (InterruptedException ex) {
                }
            }
            ELog.v("Updater.done");
        }

        private int getDelta() {
            long time = SystemClock.elapsedRealtime();
            // elapsedRealtime is monotonic, so the delta is never negative; the first tick
            // measures from the start of run.
            int delta = (int) (time - mLastTime);
            mLastTime = time;
            return delta;
        }
    }

    private Updater mUpdater = null;
    private Thread mUpdaterThread = null;
}
