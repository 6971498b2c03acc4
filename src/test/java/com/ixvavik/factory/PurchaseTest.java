/*
 * Tests the in-app purchase buttons on the tab at TAB_INDEX_SETTINGS against a StoreStandIn.
 * GameDriver.prepareDevice returns the store, and startOnGameTab launches the game, declines the
 * tutorial and opens that tab. confirmPurchase taps a button and then yes, and waits until the
 * store's purchase screen is started for a result. A test answers that screen with
 * callOnActivityResult, using data from store.completePurchase, then polls with waitFor, because
 * purchases and token checks run on other threads. Each test checks the balance, which starts at
 * 100, or the supply counts, and whether the store still owns the purchase.
 */
package com.ixvavik.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.android.vending.billing.StoreStandIn;
import com.ixvavik.factory.core.ManagerFinance;
import com.ixvavik.factory.items.ItemSupply;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** In-app purchases on the Game tab, against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	private ActivityController<ActivityFactory> mGame;
	/**
	 * Set by confirmPurchase so the test can check the price shown in the confirm modal.
	 */
	private String mConfirmText;

	@After
	public void stopGame() {
		if (mGame != null) {
			mGame.pause().stop().destroy();
		}
	}

	@Test
	public void bailoutAddsItsPriceOnlyWhenPaid() {
		final StoreStandIn store = GameDriver.prepareDevice();
		final ActivityFactory activity = (mGame = startOnGameTab()).get();
		// A green button means billing is connected.
		assertEquals(R.drawable.button_green, backgroundOf(activity, R.id.button_bailout));

		// the player leaves the purchase screen without paying, then a screen returns no data
		IntentForResult screen = confirmPurchase(activity, R.id.button_bailout);
		assertTrue(mConfirmText, mConfirmText.contains(NumberFormatter.formatCurrency(100.0)));
		// Purchase screens are started with request code 1001.
		assertEquals(1001, screen.requestCode);
		shadowOf(activity).callOnActivityResult(screen.requestCode, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		screen = confirmPurchase(activity, R.id.button_bailout);
		// RESULT_OK with null data must not pay either.
		shadowOf(activity).callOnActivityResult(screen.requestCode, Activity.RESULT_OK, null);
		GameDriver.runGame(500);
		assertEquals(100.0, balance(), 0.001);

		// a test pays: the purchase is consumed and applied
		screen = confirmPurchase(activity, R.id.button_bailout);
		shadowOf(activity).callOnActivityResult(screen.requestCode, Activity.RESULT_OK, store.completePurchase(IAPHandler.SKU_BAILOUT));
		// The purchase is applied off the main thread, so the test waits until the balance moves.
		waitFor(() -> balance() != 100.0);
		GameDriver.runGame(300);
		assertEquals(100.0 + ManagerFinance.BAILOUT_AMOUNT, balance(), 0.001);
		// An empty list means the purchase was consumed, so it cannot be applied a second time.
		assertTrue(ownedSkus(store).isEmpty());
	}

	@Test
	public void paidSupplyDropAddsEachSupplysDrop() {
		final StoreStandIn store = GameDriver.prepareDevice();
		final ActivityFactory activity = (mGame = startOnGameTab()).get();
		final Map<String, Integer> before = supplyCounts();

		final IntentForResult screen = confirmPurchase(activity, R.id.button_supplies);
		shadowOf(activity).callOnActivityResult(screen.requestCode, Activity.RESULT_OK, store.completePurchase(IAPHandler.SKU_SUPPLIES));
		// The drop arrives asynchronously; the test waits for any supply count to change.
		waitFor(() -> !supplyCounts().equals(before));
		final String[] names = { "Cardboard", "Concrete", "Magnet", "Metal", "Paint", "Plastic", "Rare metal", "Rubber", "Wire" };
		final int[] drops = { 100, 10, 10, 40, 10, 40, 5, 10, 25 };
		// Exactly nine supplies exist, so the tables below cover them all.
		assertEquals(names.length, before.size());
		for (int i = 0; i < names.length; i++) {
			// Names and drops are matched by index: Cardboard gains 100, Rare metal gains 5.
			assertEquals(names[i], before.get(names[i]) + drops[i], (int) supplyCounts().get(names[i]));
		}
		assertTrue(ownedSkus(store).isEmpty());
	}

	@Test
	public void leftoverPurchaseIsConsumedAndAppliedOnceAtStart() {
		final StoreStandIn store = GameDriver.prepareDevice();
		// The purchase is owned before the game starts, as if an earlier run had been cut off
		// before consuming it.
		store.completePurchase(IAPHandler.SKU_BAILOUT);
		mGame = startOnGameTab();
		waitFor(() -> balance() != 100.0);
		// The extra second shows the leftover purchase is not applied twice: the balance stays at
		// exactly 100 plus the bailout amount.
		GameDriver.runGame(1000);
		assertEquals(100.0 + ManagerFinance.BAILOUT_AMOUNT, balance(), 0.001);
		assertTrue(ownedSkus(store).isEmpty());
	}

	@Test
	public void withoutBillingTheButtonsAreRedAndATapNamesTheResult() {
		// A null store means no billing service is available on the device.
		GameDriver.prepareDevice(null);
		final ActivityFactory activity = (mGame = startOnGameTab()).get();
		assertEquals(R.drawable.button_red, backgroundOf(activity, R.id.button_bailout));
		assertEquals(R.drawable.button_red, backgroundOf(activity, R.id.button_supplies));

		GameDriver.tap(activity.findViewById(R.id.button_bailout));
		assertEquals(activity.getString(R.string.error_text_purchase_failure, IAPHandler.Result.DISCONNECTED.toString()),
				modalText(activity, null));
		// Without billing the tap shows the error and never opens a confirm modal.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("game_confirm"));
	}

	/** Launches the game, declines the tutorial and opens the Game tab. */
	static ActivityController<ActivityFactory> startOnGameTab() {
		final ActivityController<ActivityFactory> game = GameDriver.launch();
		// The tutorial prompt is shown on every fresh launch and is found by its fragment tag.
		final Fragment prompt = game.get().getSupportFragmentManager().findFragmentByTag("help_tutorial_prompt");
		GameDriver.tap(prompt.getView().findViewById(R.id.modal_no));
		((ViewPager) game.get().findViewById(R.id.pager)).setCurrentItem(ActivityFactory.TAB_INDEX_SETTINGS, false);
		GameDriver.idle(100);
		return game;
	}

	/** Lets the game run until the condition holds (purchases and token checks run on their own threads). */
	static void waitFor(final BooleanSupplier condition) {
		// i counts the failed checks; the 300th failure fails the test, about 15 s of game time at
		// 50 ms each.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("timed out", i < 300);
			GameDriver.idle(50);
		}
	}

	static double balance() {
		return ActivityFactory.getFactory().getManagerFinance().getAccountBalance();
	}

	/** Taps a purchase button and "yes" in its confirm modal; returns the store's purchase screen started for a result. */
	private IntentForResult confirmPurchase(final ActivityFactory activity, final int buttonId) {
		GameDriver.tap(activity.findViewById(buttonId));
		// The text is read before yes is tapped, while the modal is still shown.
		mConfirmText = modalText(activity, "game_confirm");
		GameDriver.tap(activity.getSupportFragmentManager().findFragmentByTag("game_confirm").getView().findViewById(R.id.modal_yes));
		final IntentForResult[] started = new IntentForResult[1];
		// Only peeks at the queue until the store's purchase action is the next entry.
		waitFor(() -> (started[0] = shadowOf(activity).peekNextStartedActivityForResult()) != null
				&& StoreStandIn.ACTION_PURCHASE.equals(started[0].intent.getAction()));
		// Takes that entry off the queue, so the next purchase in the same test waits for a new
		// screen.
		shadowOf(activity).getNextStartedActivityForResult();
		return started[0];
	}

	/** The text of the shown modal with the given tag (null: untagged). */
	private static String modalText(final ActivityFactory activity, final String tag) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			// A null tag matches only a modal shown without a tag, such as the purchase error.
			if (f instanceof FragmentModal && f.isAdded() && (tag == null ? f.getTag() == null : tag.equals(f.getTag()))) {
				return ((TextView) f.getView().findViewById(R.id.modal_text)).getText().toString();
			}
		}
		// Fails when no such modal is added.
		throw new AssertionError("no modal " + tag);
	}

	private static int backgroundOf(final Activity activity, final int viewId) {
		return shadowOf(activity.findViewById(viewId).getBackground()).getCreatedFromResId();
	}

	private static Map<String, Integer> supplyCounts() {
		final Map<String, Integer> counts = new HashMap<String, Integer>();
		for (ItemSupply supply : ActivityFactory.getFactory().getManagerSupply().getSupply()) {
			counts.put(supply.getName(), supply.getCount());
		}
		return counts;
	}

	private static List<String> ownedSkus(final StoreStandIn store) {
		// Asks StoreStandIn for owned in-app items in the form of the billing v3 getPurchases
		// call; the list holds each SKU not yet consumed.
		return store.getPurchases(3, "com.ixvavik.factory", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	}
}
