/*
 * Drives the real activity and game loop to check the automation rules. Tier builders work their
 * pinned target, and a universal builder falls back to another pinned target it can build. Workers
 * due in one tick share a step, a pause halts a builder, and the purchasing and sales taskers buy,
 * sell and collect. Every change to game state goes through onLoop, so it runs on the game loop
 * between ticks instead of racing it from the test thread. Helpers find rows by display name in a
 * tab fragment's grid_layout and read their content descriptions and button drawables.
 */
package com.ixvavik.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvavik.factory.core.ManagerAutomation;
import com.ixvavik.factory.items.Item;
import com.ixvavik.factory.items.ItemProduct;
import com.ixvavik.factory.items.Order;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** Builders and taskers working the factory, through the real activity and the game loop. */
@RunWith(RobolectricTestRunner.class)
public class AutomationTest {

	/**
	 * IDs passed to getItemByID. give takes them in pairs of id and count.
	 */
	private static final int CARDBOARD = 1, CONCRETE = 2, METAL = 4, PLASTIC = 6, RUBBER = 8;
	private static final int BOX = 28, CUP = 29, TOY_CAR = 40, ROBOT_ARM = 80;
	private static final int ASSEMBLER_T1 = 100, REPLICATOR = 103, UNIVERSAL = 105, PURCHASING = 120, SALES = 121;

	/**
	 * Set by start and torn down by stopGame after each test, even a failed one.
	 */
	private ActivityController<ActivityFactory> mGame;

	@After
	public void stopGame() {
		// Null when a test failed before start launched the game.
		if (mGame != null) {
			mGame.pause().stop().destroy();
		}
	}

	@Test
	public void tierBuilderBuildsItsPinnedTargetAndItsRowShowsIt() {
		start(ActivityFactory.TAB_INDEX_MANUFACTURING);
		give(CARDBOARD, 6, METAL, 2);
		pin("Box");
		tapBuild("Box", 3);
		tapBuild("Box", 3);
		tapBuild("Assembler T1", 4);
		assertEquals(1, item(ASSEMBLER_T1).getCount());

		showTab(ActivityFactory.TAB_INDEX_AUTOMATION);
		// With nothing left to start, the builder reports waiting and Box has no step yet. The
		// three cardboard given next let it begin.
		GameDriver.runGame(1200);
		final View row = row(FragmentAutomation.class, "Assembler T1");
		assertEquals(View.VISIBLE, row.getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_pin).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_image_icon_target).getVisibility());
		assertEquals("Assembler T1 is building Box", desc(row, R.id.item_image_icon_target));
		assertEquals("Assembler T1: 0 working, 1 waiting, 0 stuck", desc(row, R.id.item_automation_bar));
		assertEquals(0, step(BOX));

		give(CARDBOARD, 3);
		// A little over a second lets the waiting worker try again and take one build step.
		GameDriver.runGame(1100);
		assertEquals(1, step(BOX));
		assertEquals("Assembler T1: 1 working, 0 waiting, 0 stuck", desc(row, R.id.item_automation_bar));
	}

	@Test
	public void universalBuilderTakesThePinnedTargetItCanBuildAndABuilderWithoutTargetIsStuck() {
		start(ActivityFactory.TAB_INDEX_MANUFACTURING);
		give(CARDBOARD, 3, METAL, 2, RUBBER, 1);
		tapBuild("Box", 3);
		pin("Box");
		pin("Toy Car");
		give(UNIVERSAL, 1, REPLICATOR, 1);
		GameDriver.runGame(1300);

		// the pinned Box lacks cardboard, so the universal builder builds the pinned Toy Car
		assertEquals(1, step(TOY_CAR));
		assertEquals(0, item(BOX).getCount());
		assertEquals("Universal Assembler is building Toy Car", desc(row(FragmentAutomation.class, "Universal Assembler"), R.id.item_image_icon_target));
		// while retail is needed no unbuilt builder is a target, so the Replicator has nothing to build
		assertEquals("Replicator: 0 working, 0 waiting, 1 stuck", desc(row(FragmentAutomation.class, "Replicator"), R.id.item_automation_bar));
	}

	@Test
	public void builderWorkersDueInTheSameTickBuildOneStepBetweenThem() {
		start(ActivityFactory.TAB_INDEX_MANUFACTURING);
		give(CARDBOARD, 10);
		pin("Box");
		// Two workers of the same builder appear in one event, so both come due in the same tick.
		give(ASSEMBLER_T1, 2);
		GameDriver.runGame(1200);
		assertEquals(1, step(BOX));
		assertEquals("Assembler T1: 1 working, 1 waiting, 0 stuck", desc(row(FragmentAutomation.class, "Assembler T1"), R.id.item_automation_bar));

		// the waiting worker tries again about a second later
		GameDriver.runGame(1500);
		assertEquals(2, step(BOX));
	}

	@Test
	public void pausedBuilderTakesNoActionUntilResumed() {
		start(ActivityFactory.TAB_INDEX_MANUFACTURING);
		give(CARDBOARD, 10);
		tapBuild("Box", 3);
		pin("Box");
		showTab(ActivityFactory.TAB_INDEX_AUTOMATION);
		give(ASSEMBLER_T1, 1);
		final View row = row(FragmentAutomation.class, "Assembler T1");
		final ImageView button = (ImageView) row.findViewById(R.id.item_button_pause);

		// The pause lands before the builder's first action, so no step is taken in the 2.5 s that
		// follow.
		tap(button);
		GameDriver.runGame(2500);
		assertEquals(0, step(BOX));
		assertButton(button, "Start Assembler T1", R.drawable.button_icon_play, R.color.button_red);

		// Tapping the row's main container, not the button, resumes the builder, and the button
		// turns back to pause on green.
		tap(row.findViewById(R.id.item_main_container));
		assertButton(button, "Pause Assembler T1", R.drawable.button_icon_pause, R.color.button_green);
		// Only 200 ms are given, so the resumed builder acts at once instead of waiting out a full
		// interval.
		GameDriver.runGame(200);
		assertEquals(1, step(BOX));
	}

	@Test
	public void purchasingTaskerBuysOneUnitPerTargetThatASupplyBlocks() {
		start(ActivityFactory.TAB_INDEX_MANUFACTURING);
		pin("Box");
		// Cardboard is set to 0 in the same event that adds the Purchasing tasker, so Box is
		// blocked from the tasker's first action.
		give(CARDBOARD, 0, PURCHASING, 1);
		GameDriver.runGame(1300);

		// Box and, through it, the tier 2 to 4 targets all wait for cardboard
		assertEquals(4, item(CARDBOARD).getCount());
		assertEquals(1, item(CONCRETE).getCount());
		// The starting 100 minus what the four cardboard and one concrete cost.
		assertEquals(98, balance(), 0);
	}

	@Test
	public void purchasingTaskerTopsSuppliesUpWhenNothingBlocks() {
		start(ActivityFactory.TAB_INDEX_MANUFACTURING);
		// Every supply from ID 1 to 9 is set to 20 except ID 2 (CONCRETE), which is 0, so concrete
		// is the only one below target.
		give(1, 20, 2, 0, 3, 20, 4, 20, 5, 20, 6, 20, 7, 20, 8, 20, 9, 20, PURCHASING, 1);
		GameDriver.runGame(1300);

		// at a balance of 100 the stock target is 2 + 50 * 100 / 1000
		assertEquals(7, item(CONCRETE).getCount());
		// Cardboard already above the target of 7 is left alone.
		assertEquals(20, item(CARDBOARD).getCount());
		// 100 - 86 = 14 spent on the seven concrete units.
		assertEquals(86, balance(), 0);
	}

	@Test
	public void salesTaskerSellsRetailAndSurplusStockCollectsTheMoneyAndShowsTheFireSale() {
		start(ActivityFactory.TAB_INDEX_MANUFACTURING);
		give(CARDBOARD, 3, PLASTIC, 2);
		tapBuild("Box", 3);
		tapBuild("Cup", 2);
		showTab(ActivityFactory.TAB_INDEX_AUTOMATION);
		// The order below holds one Cup and one Box but no Robot Arm, so outside a fire sale the
		// arm is kept.
		give(BOX, 22, ROBOT_ARM, 1, SALES, 1);
		final View row = row(FragmentAutomation.class, "Sales Agent");
		assertEquals(View.VISIBLE, row.getVisibility());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.item_fire_sale).getVisibility());
		GameDriver.runGame(1300);

		final Order order = onlyOrder();
		assertEquals(Order.State.CREATED, order.getState());
		assertEquals(1, order.getCount(item(CUP)));
		assertEquals(1, order.getCount(item(BOX)));
		assertEquals(2, order.getTotalCount());
		// Units placed in an order leave stock at once, so 22 Boxes become 21.
		assertEquals(21, item(BOX).getCount());
		assertEquals(1, item(ROBOT_ARM).getCount());

		// the order sells after about 6 s; the agent's next action collects it
		GameDriver.runGame(11000);
		assertEquals(Order.State.COMPLETED, order.getState());
		// The starting 100 plus what the completed order brought in.
		assertEquals(114, balance(), 0);

		// Dropping the balance from 114 to 14 puts the agent into a fire sale on its next action.
		adjustBalance(-100);
		GameDriver.runGame(300);
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_fire_sale).getVisibility());
	}

	@Test
	public void salesTaskerInAFireSaleAlsoSellsWhatNoTargetNeeds() {
		start(ActivityFactory.TAB_INDEX_MANUFACTURING);
		// 100 - 80 leaves a balance of 20, low enough that the agent starts in a fire sale.
		adjustBalance(-80);
		give(BOX, 5, TOY_CAR, 1, ROBOT_ARM, 1, SALES, 1);
		GameDriver.runGame(1300);

		// the Robot Arm is in no target's build chain; Box and Toy Car feed the Radio and Robot Arm
		final Order order = onlyOrder();
		assertEquals(1, order.getCount(item(ROBOT_ARM)));
		assertEquals(1, order.getTotalCount());
		assertEquals(5, item(BOX).getCount());
		assertEquals(1, item(TOY_CAR).getCount());
	}

	@Test
	public void buildTargetWeightsFollowPinsMaxCountsAndTheNeedForRetail() {
		start(ActivityFactory.TAB_INDEX_MANUFACTURING);
		pin("Cup");
		// A pinned product takes slot 0 outright with an infinite weight.
		assertSame(item(CUP), target(0)[0]);
		assertEquals(Float.POSITIVE_INFINITY, target(0)[1]);
		// A second tap unpins Cup, and slot 0 falls back to Box.
		pin("Cup");
		assertSame(item(BOX), target(0)[0]);

		// With 999 Boxes, Box drops out and Cup is chosen. With 999 Cups as well, slot 0 has no
		// target and a weight of negative infinity.
		give(BOX, 999);
		GameDriver.runGame(1100);
		assertSame(item(CUP), target(0)[0]);
		give(CUP, 999);
		GameDriver.runGame(1100);
		assertNull(target(0)[0]);
		assertEquals(Float.NEGATIVE_INFINITY, target(0)[1]);

		// the retail Radio weighs 18 times more under a balance of 125 and 0.02 times up to 1000
		final float low = (Float) target(2)[1];
		// The balance goes from 100 to 2000 and then to 500. low is read at 100, surplus at 2000
		// and middle at 500.
		adjustBalance(1900);
		GameDriver.runGame(1100);
		final float surplus = (Float) target(2)[1];
		adjustBalance(-1500);
		GameDriver.runGame(1100);
		final float middle = (Float) target(2)[1];
		// Ratios are checked instead of raw weights, so the other factors in slot 2's weight
		// cancel out.
		assertEquals(18, low / surplus, 0.1);
		assertEquals(0.02, middle / surplus, 0.0005);
	}

	/** Launches the game, answers the tutorial prompt "no" (supplies and tier 1 unlock) and shows a tab. */
	private void start(final int tab) {
		GameDriver.prepareDevice();
		mGame = GameDriver.launch();
		// The tutorial prompt is up right after launch, and answering no is what unlocks the
		// supplies and tier 1 items the tests use.
		tap(mGame.get().getPromptTutorial().getView().findViewById(R.id.modal_no));
		showTab(tab);
		// One second of game time lets the answer's unlocks and the page change take effect before
		// a test acts.
		GameDriver.runGame(1000);
	}

	/**
	 * Switches the pager from code, and 50 ms lets the page listener and the tab restyle run.
	 */
	private void showTab(final int tab) {
		((ViewPager) mGame.get().findViewById(R.id.pager)).setCurrentItem(tab);
		GameDriver.idle(50);
	}

	private static Item item(final int id) {
		return ActivityFactory.getFactory().getManagerItems().getItemByID(id);
	}

	private static int step(final int id) {
		// Casts to ItemProduct, so only product IDs may be passed.
		return ((ItemProduct) item(id)).getBuildStepCurrent();
	}

	private static double balance() {
		return ActivityFactory.getFactory().getManagerFinance().getAccountBalance();
	}

	/** Runs the work on the game loop, as the game's own events run, then lets 100 ms pass. */
	private static void onLoop(final Runnable work) {
		// Fails the test if the loop does not run the work within 5 s. The extra 100 ms lets what
		// the event posted to the main looper reach the views.
		assertTrue(GameDriver.onLoop(work, 5));
		GameDriver.runGame(100);
	}

	/** Sets stock on the loop as the game's supply drop does; takes pairs of id and count. */
	private static void give(final int... idCounts) {
		onLoop(new Runnable() {
			@Override
			public void run() {
				// Reads idCounts in pairs, so it must have an even length.
				for (int i = 0; i < idCounts.length; i += 2) {
					// setCount replaces the stock instead of adding to it, so give(CARDBOARD, 0)
					// empties cardboard.
					item(idCounts[i]).setCount(idCounts[i + 1]);
				}
			}
		});
	}

	private static void adjustBalance(final double change) {
		onLoop(new Runnable() {
			@Override
			public void run() {
				ActivityFactory.getFactory().getManagerFinance().adjustBalance(change);
			}
		});
	}

	/** The build target and its weight for a product type slot, read on the loop. */
	private static Object[] target(final int slot) {
		// Filled on the loop thread and returned only after onLoop confirmed the work ran; a
		// timeout has already failed the test.
		final Object[] result = new Object[2];
		onLoop(new Runnable() {
			@Override
			public void run() {
				final ManagerAutomation automation = ActivityFactory.getFactory().getManagerAutomation();
				// The target can be null when nothing in the slot qualifies, as the weight test
				// shows.
				result[0] = automation.getBuildTarget(slot);
				result[1] = automation.getBuildWeight(slot);
			}
		});
		return result;
	}

	private static Order onlyOrder() {
		final ArrayList<Order> orders = ActivityFactory.getFactory().getManagerSales().getOrders();
		// Fails unless exactly one order exists.
		assertEquals(1, orders.size());
		return orders.get(0);
	}

	private static void tap(final View view) {
		GameDriver.tap(view);
		// 100 ms on top of GameDriver.tap's own wait lets the loop's reaction reach the views.
		GameDriver.runGame(100);
	}

	/** Taps a product's pin on the Manufacturing tab and lets the targets be weighed again. */
	private void pin(final String name) {
		tap(row(FragmentManufacturing.class, name).findViewById(R.id.item_pin));
		// Waits past one second so the targets reflect the new pin before the caller continues.
		GameDriver.runGame(1100);
	}

	/** Taps a product's row on the Manufacturing tab, then waits for the finished unit. */
	private void tapBuild(final String name, final int taps) {
		// The taps run back to back without settling, and the single 700 ms wait afterwards lets
		// the last step finish.
		for (int i = 0; i < taps; i++) {
			GameDriver.tap(row(FragmentManufacturing.class, name).findViewById(R.id.item_main_container));
		}
		GameDriver.runGame(700);
	}

	/**
	 * Searches every attached fragment of the given class and returns the first grid row whose
	 * name label matches exactly.
	 */
	private View row(final Class<? extends Fragment> tab, final String name) {
		for (final Fragment fragment : mGame.get().getSupportFragmentManager().getFragments()) {
			if (tab.isInstance(fragment)) {
				final ViewGroup grid = (ViewGroup) fragment.getView().findViewById(R.id.grid_layout);
				for (int i = 0; i < grid.getChildCount(); i++) {
					// Children without a name label give null and are skipped.
					final TextView label = (TextView) grid.getChildAt(i).findViewById(R.id.item_text_name);
					// contentEquals compares characters only, so a label styled with spans still
					// matches its plain name.
					if (label != null && name.contentEquals(label.getText())) {
						return grid.getChildAt(i);
					}
				}
			}
		}
		// Fails with the name when no row in any matching fragment has it.
		throw new AssertionError("no row " + name);
	}

	private static String desc(final View row, final int id) {
		// String.valueOf turns a missing description into "null" instead of throwing.
		return String.valueOf(row.findViewById(id).getContentDescription());
	}

	private static void assertButton(final ImageView button, final String description, final int icon, final int color) {
		assertEquals(description, String.valueOf(button.getContentDescription()));
		// Compares the drawable's source resource id through the Robolectric shadow, since the
		// Drawable itself does not expose it.
		assertEquals(icon, shadowOf(button.getDrawable()).getCreatedFromResId());
		// getCurrent picks the state-list entry in effect, and its fill color is compared with the
		// expected one.
		assertEquals(button.getResources().getColor(color),
				((GradientDrawable) button.getBackground().getCurrent()).getColor().getDefaultColor());
	}
}
