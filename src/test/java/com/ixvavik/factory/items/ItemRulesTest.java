/*
 * Builds the game under Robolectric with chosen items already recorded as unlocked, then drives
 * ItemProduct.build and update by hand to check how each build step takes one ingredient, when a
 * finished product reaches stock, the stock cap, and how the tutorial's end changes unlock checks.
 * No game loop runs, so every step and every update tick happens only when a test calls it. There
 * is no @Before: each test must call create() first, because @After destroys the activity that
 * create() stores.
 */
package com.ixvavik.factory.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.ixvavik.factory.ActivityFactory;
import com.ixvavik.factory.GameDriver;
import com.ixvavik.factory.SettingsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** ItemProduct's build steps and Item's unlock rule, on the game's own items (no game loop running). */
@RunWith(RobolectricTestRunner.class)
public class ItemRulesTest {

	/**
	 * Set only by create(); a test that never calls it leaves this null for destroy().
	 */
	private ActivityController<ActivityFactory> mGame;

	@After
	public void destroy() {
		mGame.destroy();
	}

	@Test
	public void buildStepsTakeIngredientsInOrderAndStopWhenOneIsShort() {
		// create(40) records Toy Car as unlocked in the settings before the activity loads the
		// items.
		create(40);
		// Toy Car: Box, Metal, Metal, Rubber; one Metal and one Rubber in stock, as a new game has
		final ItemProduct car = (ItemProduct) item(40);
		final Item box = item(28), metal = item(4), rubber = item(8);
		// getIngredient takes a step, not a position in the recipe: Metal covers steps 1 and 2, so
		// step 2 is the second Metal and step 3 is Rubber.
		assertSame(metal, car.getIngredient(2).item);
		assertSame(rubber, car.getIngredient(3).item);
		box.setCount(1);
		// Step 1 needs only the one Metal in stock, so it can be built; step 2 needs a second
		// Metal, which is missing.
		assertEquals(Buildable.BuildStatus.CAN_BUILD, car.getBuildStatus(1));
		assertEquals(Buildable.BuildStatus.MISSING_MATS, car.getBuildStatus(2));

		// The first two steps take the Box and the only Metal, so both counts drop to 0.
		car.build();
		car.build();
		assertEquals(0, box.getCount());
		assertEquals(0, metal.getCount());
		// The third step needs Metal, which is now 0, so the step stays at 2 and Rubber is not
		// taken.
		car.build();
		assertEquals(2, car.getBuildStepCurrent());
		assertEquals(1, rubber.getCount());

		// With one Metal back in stock, steps 2 and 3 take Metal and Rubber, and the fourth step
		// completes the car.
		metal.setCount(1);
		car.build();
		car.build();
		assertTrue(car.isBuilt());
		assertEquals(Buildable.BuildStatus.ITEM_COMPLETE, car.getBuildStatusNext());
		// A built car is not in stock after 500 of update time; one more makes 501 and it arrives,
		// with the step counter reset to 0.
		car.update(500);
		assertEquals(0, car.getCount());
		car.update(1);
		assertEquals(1, car.getCount());
		assertEquals(0, car.getBuildStepCurrent());
	}

	@Test
	public void aFullStockTakesNoFurtherBuild() {
		create();
		final ItemProduct box = (ItemProduct) item(28);
		final Item cardboard = item(1);
		// Three builds complete one Box from one below the cap, and a single update(501) puts it
		// into stock.
		cardboard.setCount(6);
		box.setCount(box.getMaxCount() - 1);
		for (int i = 0; i < 3; i++) {
			box.build();
		}
		box.update(501);
		assertEquals(box.getMaxCount(), box.getCount());
		assertEquals(Buildable.BuildStatus.ITEM_MAX, box.getBuildStatusNext());
		// At the cap, build starts nothing, so the step stays at 0.
		box.build();
		assertEquals(0, box.getBuildStepCurrent());
		// Only the three steps of the one Box took Cardboard, 6 - 3 = 3; the refused build took
		// none.
		assertEquals(3, cardboard.getCount());
	}

	@Test
	public void afterTheTutorialEveryIngredientCountsTowardsAnUnlock() {
		create();
		final Item box = item(28), cup = item(29), car = item(40), salesAgent = item(121);
		// before it ends, a finished Box counts only for its own slot
		car.checkForUnlock((ItemProduct) box);
		assertFalse(car.isUnlocked());
		// Cup is locked as well until the tutorial ends and opens tier 1.
		assertFalse(cup.isUnlocked());

		// the tutorial ends as a "no" to its prompt ends it: supplies and tier 1 open, nothing above
		SettingsManager.setTutorialComplete();
		for (Item item : ActivityFactory.getFactory().getManagerItems().getItems()) {
			item.onTutorialOver(true);
		}
		assertTrue(item(2).isUnlocked());
		assertTrue(cup.isUnlocked());
		assertFalse(car.isUnlocked());

		// now the supplies count too; a product ingredient must also be in stock
		car.checkForUnlock((ItemProduct) box);
		assertTrue(car.isUnlocked());
		assertTrue(SettingsManager.isItemUnlocked(car.getId()));
		salesAgent.checkForUnlock((ItemProduct) box);
		assertFalse(salesAgent.isUnlocked());
		// The Cup stock is the only change between the two checks, so Cup is the ingredient the
		// first check lacked.
		cup.setCount(1);
		salesAgent.checkForUnlock((ItemProduct) box);
		assertTrue(salesAgent.isUnlocked());
	}

	/** Creates the game (its factory, no loop) with the given items unlocked before, as the game keeps them. */
	private void create(final int... unlocked) {
		// The preferences are set before setItemUnlocked records into the settings and before the
		// activity is built, so the items load with these ids already unlocked.
		SettingsManager.setPreferences(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
		for (int id : unlocked) {
			SettingsManager.setItemUnlocked(id);
		}
		GameDriver.prepareDevice();
		mGame = Robolectric.buildActivity(ActivityFactory.class).create();
	}

	/**
	 * Reads from the factory of the activity that create() built last.
	 */
	private static Item item(final int id) {
		return ActivityFactory.getFactory().getManagerItems().getItemByID(id);
	}
}
