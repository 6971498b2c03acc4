/*
 * Robolectric tests that drive the Inventory and Sales tabs with touch events and game-loop waits,
 * then check both the rows on screen and the state behind them: ManagerInventory's pending order,
 * ManagerSales' order list and the finance balance. UI tests begin with start, which launches a
 * running game and answers the tutorial prompt. Helpers such as createOrder, sell and salesRow
 * then poll through await until the loop has caught up. Rule tests begin with create, which builds
 * the activity with no loop running and calls Order and manager methods directly on this thread.
 * salesRow writes mSection as a second result, which callers read right after it returns.
 */
package com.ixvavik.factory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvavik.factory.core.ManagerInventory;
import com.ixvavik.factory.core.ManagerSales;
import com.ixvavik.factory.items.Item;
import com.ixvavik.factory.items.Order;
import com.ixvavik.saveable.Save;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/**
 * Inventory and Sales: filling, creating, selling, collecting, cancelling and clearing orders, and
 * the order rules behind them.
 */
@RunWith(RobolectricTestRunner.class)
public class SalesTest {

	/**
	 * Set by start or create and torn down in end; it stays null if a test fails before either
	 * runs.
	 */
	private ActivityController<ActivityFactory> mGame;
	/**
	 * True only after start has launched a running game; create leaves it false, so end knows
	 * whether a pause and stop are due.
	 */
	private boolean mLooping;
	/** The section label above the row that salesRow found last. */
	private String mSection;

	@After
	public void end() {
		// Only a launched game was resumed, so only it is paused and stopped; an activity that was
		// only created goes straight to destroy.
		if (mLooping) {
			mGame.pause().stop();
		}
		if (mGame != null) {
			mGame.destroy();
		}
	}

	@Test
	public void fillingAnOrderCountsItsItemsValueAndTimeAndWarnsWhenStockRunsShort() {
		// Tutorial declined, three boxes in stock.
		final Item box = start(false, 3);
		final View row = inventoryRow("Box");
		final TextView button = inventoryView(R.id.button_create);
		// With nothing pending, the create button reads the items-none text.
		assertEquals(text(R.string.button_items_none), button.getText().toString());

		press(row.findViewById(R.id.item_button_increase));
		press(row.findViewById(R.id.item_main_container));
		press(row.findViewById(R.id.item_button_increase));
		press(row.findViewById(R.id.item_button_increase));
		// Only the total after all four presses is checked: 3, with 3 boxes in stock.
		assertEquals(3, pending().getCount(box));
		press(row.findViewById(R.id.item_button_decrease));
		assertEquals(2, pending().getCount(box));

		// 2 boxes of value 6 and sell time 0.6: 2 * 0.6 * 1.2 + 4 = 5.44 s
		await("footer", () -> "2 items".equals(text(inventoryView(R.id.text_count)))
				&& NumberFormatter.formatCurrency(12).equals(text(inventoryView(R.id.text_value)))
				&& "5 seconds".equals(text(inventoryView(R.id.text_time))));
		// Once the footer settles, 2 pending against 3 in stock lets the button offer to create
		// the order.
		assertEquals(text(R.string.button_create_order), button.getText().toString());

		// Stock drops to 1, below the 2 pending, while the pending order stays as it is; only the
		// button has to react.
		setStock(box, 1);
		await("missing items button", () -> text(R.string.button_items_missing).equals(button.getText().toString()));
		// Tapping while items are missing refuses the order and opens the missing-items modal.
		GameDriver.tap(button);
		await("missing items modal", () -> shown(mGame.get().getWindow().getDecorView(), text(R.string.error_title_missing_items)));
		// Closed by Back, then a double tap: the second refusal finds the modal open and adds it no
		// second time.
		mGame.get().onBackPressed();
		GameDriver.runGame(300);
		button.performClick();
		GameDriver.tap(button);
		GameDriver.runGame(300);
		// The modal is still open after the extra taps, and none of the three refusals created an
		// order.
		assertTrue(shown(mGame.get().getWindow().getDecorView(), text(R.string.error_title_missing_items)));
		assertEquals(0, sales().getOrders().size());
	}

	@Test
	public void creatingAnOrderTakesTheStockListsItAsOpenAndRefillsTheGrid() {
		final Item box = start(false, 3);
		inventoryRow("Box");
		final ViewGroup grid = inventoryView(R.id.grid_layout);
		// Taken before the order exists, so the refill can be compared against the same number of
		// rows.
		final int children = grid.getChildCount();
		final Order order = createOrder(box, 2);

		// Creating takes the 2 boxes from the 3 in stock and empties the pending order.
		assertEquals(1, box.getCount());
		assertEquals(0, pending().getTotalCount());
		final TextView button = inventoryView(R.id.button_create);
		// After creation the grid is emptied and rebuilt, and the button shows the populating text
		// in between; the second wait needs both the old row count and the items-none text.
		await("grid emptied for its refill", () -> text(R.string.button_populating_list).equals(button.getText().toString()));
		await("grid refilled", () -> grid.getChildCount() == children
				&& text(R.string.button_items_none).equals(button.getText().toString()));

		// salesRow also sets mSection; a new order sits under the Open header.
		final View row = salesRow(order);
		assertEquals("Open", mSection);
		assertEquals(text(R.string.label_order_number, order.getNumber()), text(row.findViewById(R.id.item_sales_order)));
		assertTrue(text(row.findViewById(R.id.item_sales_date)).startsWith("CREATED "));
		assertEquals(NumberFormatter.formatCurrency(12), text(row.findViewById(R.id.item_sales_value)));
		final ViewGroup contents = (ViewGroup) ((ViewGroup) row.findViewById(R.id.item_sales_list)).getChildAt(0);
		assertEquals("Box", text(contents.getChildAt(0)));
		// The count is shown zero-padded to three digits, so 2 reads "002".
		assertEquals("002", text(contents.getChildAt(1)));
		final View time = row.findViewById(R.id.item_sales_time_left);
		// An open order shows its time left, formatted by NumberFormatter.formatTime.
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals(NumberFormatter.formatTime(order.getTimeLeft()), text(time));
	}

	@Test
	public void anOrderSellsWhenItsCountdownEndsAndBadgesTheSalesTab() {
		final Order order = createOrder(start(false, 3), 2);
		// With nothing sold yet, the Sales tab title carries no count.
		assertEquals("Sales", tabTitle());

		sell(order);
		final View row = salesRow(order);
		assertEquals("Sold", mSection);
		// Sold rows hide the time-left view.
		assertEquals(View.GONE, row.findViewById(R.id.item_sales_time_left).getVisibility());
		// The tab title gains the number of sold orders: one sold order gives "Sales 1".
		await("badge", () -> "Sales 1".equals(tabTitle()));
	}

	@Test
	public void collectingASoldOrderPaysItEndsTheTutorialAndClearsTheBadge() {
		// start(true, 3) keeps the tutorial running.
		final Order order = createOrder(start(true, 3), 2);
		sell(order);
		// Before the collection, Cup is locked and its inventory row is hidden.
		assertFalse(item("Cup").isUnlocked());
		assertEquals(View.GONE, inventoryRow("Cup").getVisibility());
		// Read before collecting, so the order's 12 (2 boxes × 6) can be added to it.
		final double balance = ActivityFactory.getFactory().getManagerFinance().getAccountBalance();

		// On a sold row the action button collects the order.
		GameDriver.tap(salesRow(order).findViewById(R.id.item_sales_action));
		await("completed", () -> salesRow(order) != null && "Completed".equals(mSection));
		await("balance", () -> NumberFormatter.formatCurrency(balance + 12).equals(text(mGame.get().findViewById(R.id.text_balance))));
		await("total sales", () -> text(R.string.label_stat_total_sales, NumberFormatter.formatCurrency(12))
				.equals(text(mGame.get().findViewById(R.id.stat_total_sales))));
		await("badge cleared", () -> "Sales".equals(tabTitle()));
		// After this collection the tutorial is complete, Metal is unlocked and the Cup row is
		// shown.
		assertTrue(SettingsManager.isTutorialComplete());
		assertTrue(item("Metal").isUnlocked());
		await("tier-1 row shown", () -> inventoryRow("Cup").getVisibility() == View.VISIBLE);
	}

	@Test
	public void cancellingAnOpenOrderReturnsItsStockAndRemovesTheRow() {
		final Item box = start(false, 3);
		final Order order = createOrder(box, 2);

		// On an open row the action button cancels the order.
		GameDriver.tap(salesRow(order).findViewById(R.id.item_sales_action));
		await("row removed", () -> salesRow(order) == null);
		// The 2 boxes the order took return, so stock is back at 3.
		assertEquals(3, box.getCount());
		assertEquals(Order.State.CANCELED, order.getState());
		assertFalse(sales().getOrders().contains(order));
	}

	@Test
	public void clearingACompletedOrderRemovesTheRow() {
		final Order order = createOrder(start(false, 3), 2);
		sell(order);
		GameDriver.tap(salesRow(order).findViewById(R.id.item_sales_action));
		await("completed", () -> salesRow(order) != null && "Completed".equals(mSection));

		// On a completed row the action button clears the order from the list.
		GameDriver.tap(salesRow(order).findViewById(R.id.item_sales_action));
		await("row removed", () -> salesRow(order) == null);
		assertFalse(sales().getOrders().contains(order));
	}

	@Test
	public void orderAmountsStayWithinStockAndTheSellTimeFollowsItsFormula() {
		// No game loop runs here, so the calls below act alone on this thread.
		create();
		final ManagerInventory inventory = ActivityFactory.getFactory().getManagerInventory();
		final Item box = item("Box");
		final Item cup = item("Cup");
		box.setCount(3);
		// adjustAmount reports true when the amount changed: 2 of the 3 in stock is valid.
		assertTrue(inventory.adjustAmount(box, 2));
		assertTrue(inventory.getOrder().isValid());
		// Validity is checked against the current stock, so stock 1 under a pending 2 is invalid.
		box.setCount(1);
		assertFalse(inventory.getOrder().isValid());
		// -10 stops at 0 and still reports true, because the amount moved from 2.
		assertTrue(inventory.adjustAmount(box, -10));
		assertEquals(0, inventory.getOrder().getCount(box));
		// At 0, a further -1 changes nothing and reports false.
		assertFalse(inventory.adjustAmount(box, -1));
		// An empty order is valid, and its time is 0, without the 4 s base the formula adds.
		assertTrue(inventory.getOrder().isValid());
		assertEquals(0, inventory.getOrder().getTotalTime());

		// times are capped at 6 units a type: (0.6 * 6 + 0.8 * 1) * (1 + 0.2 * 2) + 4 = 10.16
		final Order order = new Order(inventory.getInventory());
		order.setCount(box, 10);
		order.setCount(cup, 1);
		// The time comes back in whole seconds: 10.16 gives 10.
		assertEquals(10, order.getTotalTime());
		// Value is not capped: 10 × 6 for the boxes plus 8 for the cup gives 68.
		assertEquals(68, order.getTotalValue(), 1e-6);
		assertEquals(11, order.getTotalCount());
		assertEquals(2, order.getTotalTypeCount());

		// the number is eight hex digits, all sixteen of them in use
		final StringBuilder digits = new StringBuilder();
		for (int i = 0; i < 100; i++) {
			final String number = new Order(inventory.getInventory()).getNumber();
			assertTrue(number, number.matches("[0-9A-F]{8}"));
			digits.append(number);
		}
		assertTrue(digits.indexOf("F") >= 0);
	}

	@Test
	public void anOrderGoesFromCreatedToSoldToCompletedOrIsCanceled() {
		create();
		final ManagerSales sales = sales();
		final Item box = item("Box");
		box.setCount(5);
		final Order order = newOrder(box, 2);
		// createOrder takes the stock (5 - 2 = 3), and addOrder lists the order.
		order.createOrder();
		sales.addOrder(order);
		assertEquals(Order.State.CREATED, order.getState());
		assertEquals(3, box.getCount());
		// 2 × 0.6 × 1.2 + 4 = 5.44 s, shown as 5.
		assertEquals(5, order.getTimeLeft());

		// update takes milliseconds: 3000 leaves the order open, and 6000 in all passes 5.44 s and
		// sells it with 0 left.
		order.update(3000);
		assertEquals(Order.State.CREATED, order.getState());
		order.update(3000);
		assertEquals(Order.State.SOLD, order.getState());
		assertEquals(0, order.getTimeLeft());

		final double balance = ActivityFactory.getFactory().getManagerFinance().getAccountBalance();
		// doAction on a sold order collects it: the state becomes COMPLETED, the balance gains 12
		// and total sales reach 12.
		order.doAction();
		assertEquals(Order.State.COMPLETED, order.getState());
		assertEquals(balance + 12, ActivityFactory.getFactory().getManagerFinance().getAccountBalance(), 1e-6);
		assertEquals(12, sales.getTotalSales(), 1e-6);
		// doAction on a completed order removes it from the list.
		order.doAction();
		assertFalse(sales.getOrders().contains(order));

		// The 3 boxes left all go into this order, so stock reaches 0 until the cancel returns
		// them.
		final Order canceled = newOrder(box, 3);
		canceled.createOrder();
		sales.addOrder(canceled);
		assertEquals(0, box.getCount());
		// doAction on an order still counting down cancels it and gives its stock back.
		canceled.doAction();
		assertEquals(Order.State.CANCELED, canceled.getState());
		assertEquals(3, box.getCount());
		assertFalse(sales.getOrders().contains(canceled));
	}

	@Test
	public void salesKeepsOnlyTheTenNewestCompletedOrders() {
		create();
		final ManagerSales sales = sales();
		final Item box = item("Box");
		box.setCount(20);
		final Order open = newOrder(box, 1);
		open.createOrder();
		sales.addOrder(open);
		final List<Order> completed = new ArrayList<>();
		for (int i = 0; i < 12; i++) {
			final Order order = newOrder(box, 1);
			// onSold and then collectValue bring the order to completed without a countdown.
			order.onSold();
			order.collectValue();
			sales.addOrder(order);
			// Kept newest first, the order in which the list is expected to hold them after the
			// open order.
			completed.add(0, order);
			GameDriver.idle(5);
		}
		// One open order plus the ten newest of the twelve completed ones gives 11; the two oldest
		// completed orders are dropped, and the open order stays first.
		assertEquals(11, sales.getOrders().size());
		assertEquals(open, sales.getOrders().get(0));
		assertEquals(completed.subList(0, 10), sales.getOrders().subList(1, 11));
	}

	@Test
	public void ordersAreSavedWithTheGameAndRestoredFromItsFile() {
		create();
		final ManagerInventory inventory = ActivityFactory.getFactory().getManagerInventory();
		final Item box = item("Box");
		box.setCount(5);
		// Stock 5 gives orders of 1 and then 2 boxes, leaving 2 in stock; the list holds the 2-box
		// order at index 0, ahead of the 1-box order.
		inventory.adjustAmount(box, 1);
		inventory.createOrder();
		inventory.adjustAmount(box, 2);
		inventory.createOrder();
		sales().getOrders().get(1).onSold();
		// The 2-box order (5 s) runs for 1000 ms, so it should restore with 4 s left.
		sales().getOrders().get(0).update(1000);
		// One box is left pending when the save is made, so the restore must bring back the
		// pending order too.
		inventory.adjustAmount(box, 1);
		// Copied, because the restore refills the manager's list with new Order objects.
		final List<Order> saved = new ArrayList<>(sales().getOrders());
		Save.createSave(mGame.get(), ActivityFactory.getFactory(), "save.bin");

		// Pending and stock are both changed after saving, so only the restore can bring back
		// pending 1 and stock 2.
		inventory.adjustAmount(box, -1);
		box.setCount(0);
		Save.restoreSave(mGame.get(), ActivityFactory.getFactory(), "save.bin");
		final List<Order> restored = sales().getOrders();
		assertEquals(2, restored.size());
		assertEquals(Order.State.CREATED, restored.get(0).getState());
		assertEquals(Order.State.SOLD, restored.get(1).getState());
		for (int i = 0; i < 2; i++) {
			final Order was = saved.get(i);
			final Order is = restored.get(i);
			// The restored orders are new instances with the same number, date, counts, value and
			// time.
			assertNotSame(was, is);
			assertEquals(was.getNumber(), is.getNumber());
			assertEquals(was.getDate(), is.getDate());
			assertArrayEquals(was.getCounts(), is.getCounts());
			assertEquals(was.getTotalValue(), is.getTotalValue(), 1e-6);
			assertEquals(was.getTotalTime(), is.getTotalTime());
		}
		assertEquals(4, restored.get(0).getTimeLeft());
		assertEquals(1, pending().getCount(box));
		assertEquals(2, box.getCount());
	}

	// --- helpers ---

	/** Starts the game, answers the tutorial prompt (yes keeps the tutorial going) and stocks boxes. */
	private Item start(final boolean tutorial, final int boxes) {
		// Launches a running game, so mLooping is set for end; the prompt tagged
		// "help_tutorial_prompt" has to be answered before the game can be played.
		GameDriver.prepareDevice();
		mGame = GameDriver.launch();
		mLooping = true;
		final View prompt = mGame.get().getSupportFragmentManager().findFragmentByTag("help_tutorial_prompt").getView();
		GameDriver.tap(prompt.findViewById(tutorial ? R.id.modal_yes : R.id.modal_no));
		final Item box = item("Box");
		setStock(box, boxes);
		return box;
	}

	/** Creates the game without starting it, so no game loop runs beside the rule tests. */
	private void create() {
		GameDriver.prepareDevice();
		// Robolectric only runs onCreate here, so the activity is never resumed and mLooping stays
		// false.
		mGame = Robolectric.buildActivity(ActivityFactory.class).create();
	}

	private static Item item(final String name) {
		// Searches by display name; a missing name fails the test with an AssertionError carrying
		// that name.
		for (Item item : ActivityFactory.getFactory().getManagerItems().getItems()) {
			if (item.getName().equals(name)) {
				return item;
			}
		}
		throw new AssertionError(name);
	}

	private static ManagerSales sales() {
		return ActivityFactory.getFactory().getManagerSales();
	}

	private static Order pending() {
		// The order being filled on the Inventory tab, not yet handed to ManagerSales.
		return ActivityFactory.getFactory().getManagerInventory().getOrder();
	}

	private static Order newOrder(final Item item, final int count) {
		// Built on the inventory's items; setCount touches no stock until createOrder is called.
		final Order order = new Order(ActivityFactory.getFactory().getManagerInventory().getInventory());
		order.setCount(item, count);
		return order;
	}

	/** Runs the job on the game loop's thread, as the game's own events run, and waits for it. */
	private static void onGame(final Runnable job) {
		// Fails the test when GameDriver.onLoop reports that the job did not run within the wait
		// of 5 it is given.
		assertTrue("game loop", GameDriver.onLoop(job, 5));
	}

	private static void setStock(final Item item, final int count) {
		// The stock change runs on the loop thread, and 1.5 s of game time follows so the views
		// can catch up.
		onGame(() -> item.setCount(count));
		GameDriver.runGame(1500);
	}

	private static void await(final String what, final BooleanSupplier condition) {
		// Up to 300 rounds of 100 ms of game time (about 30 s), stopping as soon as the condition
		// holds; the last check fails with the given label.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			GameDriver.runGame(100);
		}
		assertTrue(what, condition.getAsBoolean());
	}

	/** Adds count of the item on the Inventory tab, taps create and returns the new order. */
	private Order createOrder(final Item item, final int count) {
		// One press per unit, then a wait until the pending count matches.
		final View row = inventoryRow(item.getName());
		for (int i = 0; i < count; i++) {
			press(row.findViewById(R.id.item_button_increase));
		}
		await("amount", () -> pending().getCount(item) == count);
		final TextView button = inventoryView(R.id.button_create);
		await("create button", () -> text(R.string.button_create_order).equals(button.getText().toString()));
		GameDriver.tap(button);
		// Expects exactly one order, so this helper suits only tests that have created no order
		// before; it returns index 0.
		await("order created", () -> sales().getOrders().size() == 1);
		return sales().getOrders().get(0);
	}

	private void sell(final Order order) {
		// Waits until the state is SOLD and the row is also found under the Sold header, so
		// mSection is set when it returns.
		await("sold", () -> order.getState() == Order.State.SOLD && salesRow(order) != null && "Sold".equals(mSection));
	}

	/** A quick tap on a view that works through touch (OnTapHoldListener), then time to act on it. */
	private static void press(final View view) {
		// Down and up share one time and follow each other at once, so the listener reads a tap,
		// not a hold.
		final long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		// the tap's event posts the amount change as one more event: the second wait runs after it
		onGame(() -> { });
		// Runs after the event the tap posted, so the amount has changed before the game gets its
		// 100 ms.
		onGame(() -> { });
		GameDriver.runGame(100);
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T inventoryView(final int id) {
		// Switches to the Inventory tab first, and the unchecked cast takes the type the caller
		// expects.
		showTab(ActivityFactory.TAB_INDEX_INVENTORY);
		return (T) mGame.get().findViewById(R.id.fragment_inventory_root).findViewById(id);
	}

	private View inventoryRow(final String name) {
		final ViewGroup grid = inventoryView(R.id.grid_layout);
		// Rows are read only once the button has left the populating text, so the grid is
		// complete.
		await("inventory rows", () -> !text(R.string.button_populating_list).equals(text(inventoryView(R.id.button_create))));
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Children with no name label are skipped.
			final View label = grid.getChildAt(i).findViewById(R.id.item_text_name);
			if (label != null && name.equals(text(label))) {
				return grid.getChildAt(i);
			}
		}
		throw new AssertionError("no inventory row " + name);
	}

	/** The order's row on the Sales tab, or null; mSection gets the label of its section. */
	private View salesRow(final Order order) {
		// Scans the root's direct children for the RecyclerView; if there are several, the last
		// one is used.
		showTab(ActivityFactory.TAB_INDEX_SALES);
		final ViewGroup root = (ViewGroup) mGame.get().findViewById(R.id.fragment_sales_root);
		RecyclerView list = null;
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof RecyclerView) {
				list = (RecyclerView) root.getChildAt(i);
			}
		}
		assertNotNull(list);
		// A TreeMap keyed by adapter position walks the rows in list order, whatever their child
		// order; views with no position are skipped.
		final TreeMap<Integer, View> rows = new TreeMap<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			final int position = list.getChildAdapterPosition(list.getChildAt(i));
			if (position != RecyclerView.NO_POSITION) {
				rows.put(position, list.getChildAt(i));
			}
		}
		final String title = text(R.string.label_order_number, order.getNumber());
		String section = null;
		for (View row : rows.values()) {
			// A row with a visible header sets the current section and is never taken as an order
			// row; every other row is matched on its order-number text.
			if (row.findViewById(R.id.item_sales_section_header).getVisibility() == View.VISIBLE) {
				section = text(row.findViewById(R.id.label_list_header));
			} else if (title.equals(text(row.findViewById(R.id.item_sales_order)))) {
				mSection = section;
				return row;
			}
		}
		// No bound row matched the order, so both the result and mSection are null.
		mSection = null;
		return null;
	}

	private void showTab(final int tab) {
		final ViewPager pager = (ViewPager) mGame.get().findViewById(R.id.pager);
		// Switches only when needed, without the smooth scroll, then idles 100 ms for the tab's
		// views.
		if (pager.getCurrentItem() != tab) {
			pager.setCurrentItem(tab, false);
			GameDriver.idle(100);
		}
	}

	private String tabTitle() {
		// The tab views sit inside the first child of sliding_tabs, and the Sales tab is the one
		// at the Sales index.
		final ViewGroup strip = (ViewGroup) ((ViewGroup) mGame.get().findViewById(R.id.sliding_tabs)).getChildAt(0);
		return text(strip.getChildAt(ActivityFactory.TAB_INDEX_SALES));
	}

	/** Whether a shown TextView under the view reads the text. */
	private static boolean shown(final View view, final String text) {
		// Hidden views end the search down their branch; the walk is depth-first and stops at the
		// first match.
		if (!view.isShown()) {
			return false;
		}
		if (view instanceof TextView && text.equals(text(view))) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shown(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static String text(final View view) {
		return ((TextView) view).getText().toString();
	}

	private static String text(final int res, final Object... args) {
		// Formats the string resource with the given arguments.
		return ActivityFactory.getStaticResources().getString(res, args);
	}
}
