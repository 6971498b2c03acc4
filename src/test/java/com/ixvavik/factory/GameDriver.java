/*
 * Connects Robolectric to the game for the tests. prepareDevice must run before launch, because it
 * installs the billing binding and the media info that the splash and the game look up. Time moves
 * only through idle, which advances the main looper's clock, lets the separate game loop thread
 * run briefly in real time, and then runs what that thread posted. runGame, tap and settle are
 * built on idle, and onLoop is how tests get work onto the game loop.
 */
package com.ixvavik.factory;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.StoreStandIn;
import com.ixvavik.factory.events.EventRunnable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The device's part, for the start and the tests: the store that billing binds to, media info for
 * the raw tracks, the splash followed into ActivityFactory, and game time passing.
 */
public class GameDriver {

	/**
	 * Matches the action and package of the billing bind, so bindService for this intent is
	 * answered by the registered store or refused.
	 */
	public static final Intent BILLING_INTENT = new Intent("com.android.vending.billing.InAppBillingService.BIND")
			.setPackage("com.android.vending");

	/** Hands a store to bindService as the device's billing service, and gives every track media info. */
	public static StoreStandIn prepareDevice() {
		final StoreStandIn store = new StoreStandIn(RuntimeEnvironment.getApplication());
		prepareDevice(store);
		return store;
	}

	/**
	 * As prepareDevice, with the given store, or with the billing bind refused when it is null.
	 * Tracks are an hour long, as ShadowMediaPlayer doubles a looping player's events each time it
	 * wraps.
	 */
	public static void prepareDevice(final StoreStandIn store) {
		final Application app = RuntimeEnvironment.getApplication();
		// A null store declares the bind unbindable, so a test can run the game without billing.
		if (store != null) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BILLING_INTENT,
					new ComponentName("com.android.vending", "InAppBillingService"), store);
		} else {
			shadowOf(app).declareActionUnbindable(BILLING_INTENT.getAction());
		}
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				// 3600000 ms is one hour, and the second argument, the preparation delay, is 0.
				return new ShadowMediaPlayer.MediaInfo(3600000, 0);
			}
		});
	}

	/** Starts the launcher activity and follows the intent it starts into ActivityFactory. */
	public static ActivityController<ActivityFactory> launch() {
		final ActivityController<ActivitySplash> splash = Robolectric.buildActivity(ActivitySplash.class).setup();
		Intent next = null;
		// Polls up to 300 times in 50 ms steps, 15 s of clock time, for the splash to start its
		// next activity.
		for (int i = 0; i < 300 && next == null; i++) {
			idle(50);
			next = shadowOf(splash.get()).getNextStartedActivity();
		}
		if (next == null) {
			throw new AssertionError("the splash started nothing");
		}
		// The splash is torn down before the game activity is built, so only one activity is live.
		splash.pause().stop().destroy();
		// Built with the intent the splash started, so any extras it set reach ActivityFactory.
		final ActivityController<ActivityFactory> game = Robolectric.buildActivity(ActivityFactory.class, next).setup();
		idle(100);
		return game;
	}

	/** Lets the game loop (a real thread) run the given game time; the main looper runs with it. */
	public static void runGame(final long millis) {
		// Works in 50 ms steps. runGame(1100) makes 22 steps, and runGame(120) rounds up to 3
		// steps, or 150 ms.
		for (long t = 0; t < millis; t += 50) {
			idle(50);
		}
	}

	/** Advances the clock by the given time, gives the game loop a moment, and runs the main looper. */
	public static void idle(final long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		try {
			// The game loop is a separate thread, so only a real sleep lets it act on the advanced
			// clock before the looper is run again.
			Thread.sleep(15);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see it.
			Thread.currentThread().interrupt();
		}
		// This second pass runs whatever the loop thread posted during the sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a view as a player would, then lets the posted work run. */
	public static void tap(final View view) {
		// performClick is false when the view has no click listener, so a tap that would do
		// nothing fails the test instead.
		if (!view.performClick()) {
			throw new AssertionError("view took no click: " + view);
		}
		idle(50);
		settle();
	}

	/**
	 * Waits (in real time, a second at most each) until the game loop has run the events posted so
	 * far and the tick after them, then runs what that tick handed to the main looper.
	 */
	public static void settle() {
		// Each result is ignored, so a stalled loop costs at most a second per call here.
		onLoop(null, 1);
		onLoop(null, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the work (if any) on the game loop, as the game's own events do; true once it ran within the time. */
	public static boolean onLoop(final Runnable work, final int seconds) {
		final CountDownLatch done = new CountDownLatch(1);
		// Wrapped in an EventRunnable so it is queued with the game's own events and runs in their
		// order.
		ActivityFactory.getFactory().postEvent(new EventRunnable(new Runnable() {
			@Override
			public void run() {
				if (work != null) {
					work.run();
				}
				// Counted down even when work is null, so onLoop(null, ...) only waits until the
				// loop reaches this event.
				done.countDown();
			}
		}));
		try {
			// Returns false when the loop did not reach the event within the given seconds.
			return done.await(seconds, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag and reports the work as not run.
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
