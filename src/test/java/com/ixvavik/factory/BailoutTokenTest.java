/*
 * Checks that long-pressing Bailout opens a token dialog, refuses unknown or reused tokens, and
 * pays once for a known one. The TokenServer listens on the port read from bailout_token_url, so
 * the app's token checks reach it. enterToken drives the dialog and tells a message from a payout
 * by watching both the latest dialog and the balance.
 */
package com.ixvavik.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.widget.EditText;

import com.ixvavik.factory.core.ManagerFinance;
import com.ixvavik.stubs.TokenServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The long-press bailout token, checked against the token-server stand-in where bailout_token_url points. */
@RunWith(RobolectricTestRunner.class)
public class BailoutTokenTest {

	/**
	 * Both this field and mServer are torn down after every test; the server stays null in the
	 * test that runs without one.
	 */
	private ActivityController<ActivityFactory> mGame;
	private TokenServer mServer;

	@After
	public void stopAll() {
		if (mGame != null) {
			mGame.pause().stop().destroy();
		}
		if (mServer != null) {
			mServer.stop();
		}
	}

	@Test
	public void longPressTokenIsCheckedByTheServerAndPaysOnce() throws Exception {
		// The URL is formatted with a throwaway token only to read its port.
		mServer = new TokenServer(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.bailout_token_url, "t")).getPort());
		mServer.start();
		// Only the full "gift 1&2" is known, so the prefix "gift 1" below must be refused.
		mServer.addToken("gift 1&2");
		GameDriver.prepareDevice();
		final ActivityFactory activity = (mGame = PurchaseTest.startOnGameTab()).get();

		assertEquals(activity.getString(R.string.bailout_token_invalid), enterToken(activity, "gift 1"));
		// null means the dialog closed without a message and the balance rose instead.
		assertEquals(null, enterToken(activity, "gift 1&2"));
		assertEquals(activity.getString(R.string.bailout_token_already_used), enterToken(activity, "gift 1&2"));
		GameDriver.runGame(300);
		// A single payout: the starting 100 plus one BAILOUT_AMOUNT, checked after 300 ms so the
		// payout has landed.
		assertEquals(100.0 + ManagerFinance.BAILOUT_AMOUNT, PurchaseTest.balance(), 0.001);
	}

	@Test
	public void withoutTheServerAnEmptyTokenIsInvalidAndAnyOtherShowsTheReason() {
		GameDriver.prepareDevice();
		final ActivityFactory activity = (mGame = PurchaseTest.startOnGameTab()).get();

		// no request is made for an empty token, so the missing server goes unnoticed
		assertEquals(activity.getString(R.string.bailout_token_invalid), enterToken(activity, ""));
		// With nothing listening, the request fails and the dialog shows the failure's reason.
		assertEquals(activity.getString(R.string.bailout_token_error, "Connection refused"), enterToken(activity, "gift"));
		assertEquals(100.0, PurchaseTest.balance(), 0.001);
	}

	/**
	 * Long-presses Bailout, enters the token in the dialog that opens and taps OK.
	 * @return The message shown, or null when the balance rose instead.
	 */
	private static String enterToken(final ActivityFactory activity, final String token) {
		final double before = PurchaseTest.balance();
		// performLongClick returns true only when a long-click listener consumed the press.
		assertTrue(activity.findViewById(R.id.button_bailout).performLongClick());
		GameDriver.idle(50);
		final AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(entry.isShowing());
		assertEquals(activity.getString(R.string.bailout_token_enter), shadowOf(entry).getTitle().toString());
		((EditText) shadowOf(entry).getView()).setText(token);
		assertTrue(entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		// Stops as soon as a new dialog replaces the entry or the balance moves.
		PurchaseTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != entry || PurchaseTest.balance() != before);
		final AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		// When the entry is still the latest dialog, no message was shown, which the wait allows
		// only when the balance changed.
		return (shown == entry) ? null : shadowOf(shown).getMessage().toString();
	}
}
