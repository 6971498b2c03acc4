/*
 * Touch listener that posts a Runnable once on a tap and repeatedly while the touch is held. A
 * down event starts a thread that waits 250 ms, then posts the runnable every 50 ms until stopped.
 * Up and cancel events stop that thread, and an up whose hold never fired posts the runnable once.
 * Posting goes through fireEvent, which wraps the runnable in an EventRunnable for the factory's
 * event queue.
 */
package com.ixvavik.factory.widgets;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import com.ixvavik.factory.ActivityFactory;
import com.ixvavik.factory.events.EventRunnable;

public class OnTapHoldListener implements android.view.View.OnTouchListener {

    /**
     * A 1 s hold posts at 250, 300, … 1000 ms, about 16 times in all.
     */
    private static final int TIME_TO_HOLD_MS = 250;
    private static final int TIME_TO_LOOP_MS = 50;

    private final Runnable mTriggeredRunnable;

    private boolean mFired = false;
    private HoldRunnable mHoldRunnable;
    private Thread mHoldThread;

    public OnTapHoldListener(Runnable runnable) {
        mTriggeredRunnable = runnable;
    }

    private void fireEvent() {
        // Set before posting so that onUp knows the hold already fired and adds no extra tap post.
        mFired = true;
        ActivityFactory.getFactory().postEvent(new EventRunnable(mTriggeredRunnable));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onDown();
                break;
            case MotionEvent.ACTION_UP:
                onUp();
                break;
            case MotionEvent.ACTION_CANCEL:
                onCancel();
                break;
            default:

        }

        // Allow other listeners to continue to fire as well.
        return false;
    }

    private void onCancel() {
        // kill clears the loop flag, and interrupt wakes the sleeping thread. If the thread is
        // still in its first wait, it returns without firing.
        mHoldRunnable.kill();
        mHoldThread.interrupt();

    }
    private void onUp() {
        onCancel();

        // A touch released before the first hold post fires exactly once.
        if(!mFired)
            fireEvent();
    }

    private void onDown() {
        // Each press resets the flag and gets its own runnable and thread.
        mFired = false;

        mHoldRunnable = new HoldRunnable();
        mHoldThread = new Thread(mHoldRunnable);
        mHoldThread.start();
    }

    private class HoldRunnable implements Runnable {

        private boolean mHold = true;

        private HoldRunnable() {}

        private void kill() {
            mHold = false;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(TIME_TO_HOLD_MS);
            } catch (InterruptedException e) {
                return;
            }

            // The loop stops when kill clears mHold or when an interrupt lands during the sleep.
            while(mHold) {
                try {
                    fireEvent();

                    Thread.sleep(TIME_TO_LOOP_MS);
                } catch (InterruptedException e) {

                    e.printStackTrace();

                    break;
                }
            }
        }
    }
}
