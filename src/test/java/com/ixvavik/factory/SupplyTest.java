/*
 * Robolectric tests of the Supply tab and ManagerSupply. Amounts are set by real touches
 * dispatched through the window; a positive amount is a buy and a negative one a sale of stock.
 * The tests then check the row text, span colours, backgrounds, the Buy/Sell/Net footer and the
 * purchase button, which reads none, insufficient or purchase as money changes. Purchases commit
 * every amount together only when the balance covers the net cost; otherwise the
 * insufficient-funds modal opens, and only once. The last tests stop the loop with stopLoop and
 * call canDo, adjustAmount, onCountChanged and commitPurchase directly, tracing the limits set by
 * stock and balance.
 */
package com.ixvavik.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvavik.factory.core.ManagerFinance;
import com.ixvavik.factory.core.ManagerSupply;
import com.ixvavik.factory.items.ItemSupply;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The Supply tab: setting amounts, purchasing, the button's state, and ManagerSupply's rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SupplyTest {

	/**
	 * Separator between the amount and its price in the row and cost texts.
	 */
	private static final String DOT = " \u2022 ";
	private ActivityController<ActivityFactory> mGame;
	private ActivityFactory mActivity;
	private ManagerSupply mSupply;
	/**
	 * Set by stopLoop so that teardown does not pause and stop a second time.
	 */
	private boolean mStopped;

	/** Launches the game, declines the tutorial prompt and waits for the supply rows. */
	private void start() {
		GameDriver.prepareDevice();
		mGame = GameDriver.launch();
		mActivity = mGame.get();
		final Fragment prompt = mActivity.getSupportFragmentManager().findFragmentByTag("help_tutorial_prompt");
		GameDriver.tap(prompt.getView().findViewById(R.id.modal_no));
		GameDriver.runGame(1500);
		mSupply = ActivityFactory.getFactory().getManagerSupply();
	}

	/** Stops the game loop so that the rules below run alone on this thread. */
	private void stopLoop() throws InterruptedException {
		mGame.pause().stop();
		mStopped = true;
		// Real time for the loop thread to wind down before the test works on the managers alone.
		Thread.sleep(100);
	}

	@After
	public void stop() {
		// The game is paused and stopped once, then destroyed.
		if (mGame != null) {
			(mStopped ? mGame : mGame.pause().stop()).destroy();
		}
	}

	private View row(final int index) {
		// The grid's first child is not a supply row, so supply row 0 is the grid's second child.
		return ((ViewGroup) mActivity.findViewById(R.id.grid_layout)).getChildAt(index + 1);
	}

	/** Touches the view through the window, holds it for the given real time, and lets the game run. */
	private void press(final View view, final long holdMs) throws InterruptedException {
		final int[] at = new int[2];
		// The touch goes to the root at the view's centre in window coordinates, so it is routed
		// to whatever view lies there, as a finger's touch would be.
		view.getLocationInWindow(at);
		final float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		final View root = view.getRootView();
		root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// Real sleep, because holding repeats on real time between the down and the up.
		Thread.sleep(holdMs);
		root.dispatchTouchEvent(MotionEvent.obtain(0, holdMs, MotionEvent.ACTION_UP, x, y, 0));
		GameDriver.runGame(300);
	}

	private void press(final int row, final int id, final int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			// The row is looked up again for each press.
			press(row(row).findViewById(id), 0);
		}
	}

	private void money(final double change) {
		// The balance change runs on the loop thread, then 1.5 s of game time lets the footer and
		// button update.
		assertTrue(GameDriver.onLoop(() -> ActivityFactory.getFactory().getManagerFinance().adjustBalance(change), 5));
		GameDriver.runGame(1500);
	}

	private int color(final int res) {
		return mActivity.getResources().getColor(res);
	}

	private static int background(final View view) {
		// The resource id the background drawable was created from.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/** The text, and the colour of the span over its last character (the amount). */
	private void assertAmount(final View view, final String text, final int colorRes) {
		final Spanned shown = (Spanned) ((TextView) view).getText();
		assertEquals(text, shown.toString());
		// Exactly one colour span may cover the last character.
		final ForegroundColorSpan[] spans = shown.getSpans(shown.length() - 1, shown.length(), ForegroundColorSpan.class);
		assertEquals("one colour on the amount of " + text, 1, spans.length);
		assertEquals(color(colorRes), spans[0].getForegroundColor());
	}

	private void assertButton(final int textRes, final int backgroundRes) {
		final View button = mActivity.findViewById(R.id.button_purchase);
		assertEquals(mActivity.getString(textRes), ((TextView) button).getText().toString());
		assertEquals(backgroundRes, background(button));
	}

	private FragmentModal modal() {
		for (Fragment f : mActivity.getSupportFragmentManager().getFragments()) {
			if (f instanceof FragmentModal && f.isAdded()) {
				return (FragmentModal) f;
			}
		}
		return null;
	}

	@Test
	@Config(qualifiers = "w348dp-h2000dp")
	public void gridRowsHoldTheCellsThatMeasureCounted() {
		// The inner width (340) holds one 172 cell and nearly a second: one card a row, all within.
		start();
		final View grid = mActivity.findViewById(R.id.grid_layout);
		// The second row starts below the first, so each row holds a single card.
		assertTrue(row(1).getTop() > row(0).getTop());
		// Row 8 still ends within the grid's height.
		assertTrue(row(8).getBottom() <= grid.getHeight());
	}

	@Test
	public void tapsAndHoldsSetAmountsAndTheRowAndTotalsFollow() throws Exception {
		start();
		final View cardboard = row(0);
		press(0, R.id.item_button_increase, 1);
		press(cardboard.findViewById(R.id.item_main_container), 0);
		// One increase and one tap on the row body give 2.
		assertEquals(2, mSupply.getSupply()[0].getPurchaseAmount());
		GameDriver.runGame(1000);
		// Buying costs money: 2 × 0.5 = 1, shown as -1 in red with a red header.
		assertAmount(cardboard.findViewById(R.id.item_text_purchase), "+2" + DOT + NumberFormatter.formatCurrency(-1), R.color.red);
		assertEquals(color(R.color.red_header), ((ColorDrawable) cardboard.findViewById(R.id.item_header_bar).getBackground()).getColor());
		assertEquals(R.drawable.button_green, background(cardboard.findViewById(R.id.item_button_increase)));
		assertEquals(R.drawable.button_red, background(cardboard.findViewById(R.id.item_button_decrease)));
		assertAmount(mActivity.findViewById(R.id.text_buy), "Buy: " + NumberFormatter.formatCurrency(-1), R.color.red);
		assertAmount(mActivity.findViewById(R.id.text_net), "Net: " + NumberFormatter.formatCurrency(-1), R.color.red);
		final TextView cost = (TextView) cardboard.findViewById(R.id.item_text_cost_value);
		// The cost text gives the buy price 0.5 and then the sell price 0.25; the sell price is
		// green and the first character red.
		assertAmount(cost, NumberFormatter.formatCurrency(0.5) + DOT + NumberFormatter.formatCurrency(0.25), R.color.green);
		assertEquals(color(R.color.red), ((Spanned) cost.getText()).getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());

		// Holding repeats until the release.
		press(cardboard.findViewById(R.id.item_button_increase), 700);
		final int held = mSupply.getSupply()[0].getPurchaseAmount();
		// A 700 ms hold repeats the increase well past the 2 already set.
		assertTrue("held to " + held, held > 4);
		GameDriver.runGame(500);
		// 500 ms more after the release changes nothing, so the repeat ended with the touch.
		assertEquals(held, mSupply.getSupply()[0].getPurchaseAmount());

		// Minus goes down through zero into a sale of at most the stock (1).
		press(0, R.id.item_button_decrease, held + 2);
		// held + 1 presses would reach -1; the last press is refused because only 1 is in stock.
		assertEquals(-1, mSupply.getSupply()[0].getPurchaseAmount());
		GameDriver.runGame(1000);
		assertAmount(cardboard.findViewById(R.id.item_text_purchase), "-1" + DOT + NumberFormatter.formatCurrency(0.25), R.color.green);
		assertEquals(color(R.color.green_header), ((ColorDrawable) cardboard.findViewById(R.id.item_header_bar).getBackground()).getColor());
		// At the sale limit the decrease button turns neutral.
		assertEquals(R.drawable.button_neutral, background(cardboard.findViewById(R.id.item_button_decrease)));
		assertAmount(mActivity.findViewById(R.id.text_sell), "Sell: " + NumberFormatter.formatCurrency(0.25), R.color.green);
		// With nothing bought, Buy reads 0 in the default colour.
		assertAmount(mActivity.findViewById(R.id.text_buy), "Buy: " + NumberFormatter.formatCurrency(0), R.color.text_default);
	}

	@Test
	public void purchaseCommitsTheAmountsAndTooLittleMoneyOpensTheModal() throws Exception {
		start();
		press(0, R.id.item_button_increase, 4);
		press(1, R.id.item_button_decrease, 1);
		GameDriver.tap(mActivity.findViewById(R.id.button_purchase));
		GameDriver.runGame(1500);
		final ItemSupply[] items = mSupply.getSupply();
		// Four more cardboard on top of 1 gives 5; the one concrete is sold, leaving 0.
		assertEquals(5, items[0].getCount());
		assertEquals(0, items[1].getCount());
		assertEquals(0, items[0].getPurchaseAmount() + items[1].getPurchaseAmount());
		// 100 - 4 × 0.5 + 1 = 99.
		assertEquals(99, ActivityFactory.getFactory().getManagerFinance().getAccountBalance(), 1e-9);
		assertEquals(NumberFormatter.formatCurrency(99), ((TextView) mActivity.findViewById(R.id.text_balance)).getText().toString());
		assertNull(modal());

		// Rare metal (10.62) for 53.10, then the balance drops to 39: refused, modal, closed by Back.
		press(6, R.id.item_button_increase, 5);
		money(-60);
		GameDriver.tap(mActivity.findViewById(R.id.button_purchase));
		GameDriver.runGame(300);
		// The refused purchase keeps the count at 1, the amount at 5 and the balance at 39.
		assertEquals(1, items[6].getCount());
		assertEquals(5, items[6].getPurchaseAmount());
		assertEquals(39, ActivityFactory.getFactory().getManagerFinance().getAccountBalance(), 1e-9);
		assertNotNull(modal());
		assertEquals(mActivity.getString(R.string.error_title_insufficient_funds),
				((TextView) modal().getView().findViewById(R.id.modal_title)).getText().toString());
		// Back closes the modal.
		mActivity.onBackPressed();
		GameDriver.idle(100);
		assertNull(modal());
		// Again, closed by its dismiss button.
		GameDriver.tap(mActivity.findViewById(R.id.button_purchase));
		GameDriver.runGame(300);
		GameDriver.tap(modal().getView().findViewById(R.id.modal_dismiss));
		assertNull(modal());
		// A double tap: the second refusal finds the modal open and adds it no second time.
		mActivity.findViewById(R.id.button_purchase).performClick();
		GameDriver.tap(mActivity.findViewById(R.id.button_purchase));
		GameDriver.runGame(300);
		assertNotNull(modal());
	}

	@Test
	public void buttonShowsNoneInsufficientOrPurchaseAsTheMoneyMoves() throws Exception {
		start();
		// With nothing set, the button is neutral.
		assertButton(R.string.button_items_none, R.drawable.button_neutral);
		press(0, R.id.item_button_increase, 1);
		assertButton(R.string.button_purchase_supply, R.drawable.button_blue);
		// 100 - 99.8 leaves 0.2, below the 0.5 the one cardboard costs.
		money(-99.8);
		assertButton(R.string.button_funds_insufficient, R.drawable.button_red);
		// 0.2 + 10 = 10.2 covers it again.
		money(10);
		assertButton(R.string.button_purchase_supply, R.drawable.button_blue);
		press(0, R.id.item_button_decrease, 1);
		GameDriver.runGame(1000);
		assertButton(R.string.button_items_none, R.drawable.button_neutral);
	}

	@Test
	public void canDoCapsSalesAtTheStockAndBuysAtTheBalance() throws Exception {
		start();
		// With the loop stopped, these calls run alone on this thread.
		stopLoop();
		final ItemSupply cardboard = mSupply.getSupply()[0], concrete = mSupply.getSupply()[1];
		// A sale may not pass the stock, counting what is already set to sell.
		assertTrue(mSupply.canDo(concrete, -1));
		assertFalse(mSupply.canDo(concrete, -2));
		assertTrue(mSupply.adjustAmount(concrete, -1, false));
		// With -1 already set, one more sale would pass the stock.
		assertFalse(mSupply.canDo(concrete, -1));
		assertFalse(mSupply.adjustAmount(concrete, -1, false));
		assertEquals(-1, concrete.getPurchaseAmount());
		// Buys count against the balance (100), offset by what is set to sell (1).
		assertTrue(mSupply.adjustAmount(cardboard, 180, false));
		// 100 plus 1 from the sale gives 101: 90 + 22 × 0.5 = 101 fits, and 23 would make 101.5.
		assertTrue(mSupply.canDo(cardboard, 22));
		assertFalse(mSupply.canDo(cardboard, 23));
		assertEquals(90, mSupply.getTotalBuy(), 1e-9);
		assertEquals(-1, mSupply.getTotalSell(), 1e-9);
		assertTrue(mSupply.adjustAmount(concrete, 1, false));
		assertEquals(0, mSupply.getTotalSell(), 1e-9);
		// With the sale undone there is only 100: 20 more fits, and 21 would make 100.5.
		assertTrue(mSupply.canDo(cardboard, 20));
		assertFalse(mSupply.canDo(cardboard, 21));
	}

	@Test
	public void countDropsTrimSalesAndAnUnaffordableOrderIsRefused() throws Exception {
		start();
		stopLoop();
		final ItemSupply[] items = mSupply.getSupply();
		final ManagerFinance finance = ActivityFactory.getFactory().getManagerFinance();
		// A sale of 5 trimmed to the 3 left; a sale within the stock and a buy stay.
		items[0].setCount(5);
		mSupply.adjustAmount(items[0], -5, false);
		items[0].setCount(3);
		mSupply.onCountChanged(items[0]);
		assertEquals(-3, items[0].getPurchaseAmount());
		assertEquals(-0.75, mSupply.getTotalSell(), 1e-9);
		// A sale of 2 within a stock of 5 stays as it is.
		items[1].setCount(5);
		mSupply.adjustAmount(items[1], -2, false);
		mSupply.onCountChanged(items[1]);
		assertEquals(-2, items[1].getPurchaseAmount());
		// A buy of 4 is left alone when the stock drops to 0.
		mSupply.adjustAmount(items[2], 4, false);
		items[2].setCount(0);
		mSupply.onCountChanged(items[2]);
		assertEquals(4, items[2].getPurchaseAmount());

		// Buy 12 less sell 2.75 is 9.25: refused with 9 on hand, taken with 10.
		finance.adjustBalance(-91);
		// 9 on hand is short of 9.25, so nothing is committed: counts, amounts and balance stay.
		mSupply.commitPurchase();
		assertEquals(3, items[0].getCount());
		assertEquals(4, items[2].getPurchaseAmount());
		assertEquals(9, finance.getAccountBalance(), 1e-9);
		finance.adjustBalance(1);
		// 10 - 9.25 leaves 0.75: cardboard 3 - 3 = 0, concrete 5 - 2 = 3, item 2 gets 4, and its
		// amount is reset.
		mSupply.commitPurchase();
		assertEquals(0, items[0].getCount());
		assertEquals(3, items[1].getCount());
		assertEquals(4, items[2].getCount());
		assertEquals(0, items[2].getPurchaseAmount());
		assertEquals(0.75, finance.getAccountBalance(), 1e-9);
	}
}
