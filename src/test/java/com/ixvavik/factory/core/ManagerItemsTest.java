/*
 * Builds the game activity under Robolectric before each test, takes the item manager from the
 * factory it sets up, and checks two of the manager's rules: how a recipe becomes an ordered
 * Ingredient array, and how pins are kept per type. Each test gets its own activity, which is
 * destroyed after it.
 */
package com.ixvavik.factory.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixvavik.factory.ActivityFactory;
import com.ixvavik.factory.GameDriver;
import com.ixvavik.factory.items.Ingredient;
import com.ixvavik.factory.items.Item;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** ManagerItems' rules, on the items the game loads from its resources (no game loop running). */
@RunWith(RobolectricTestRunner.class)
public class ManagerItemsTest {

	private ActivityController<ActivityFactory> mGame;
	private ManagerItems mItems;

	@Before
	public void create() {
		GameDriver.prepareDevice();
		mGame = Robolectric.buildActivity(ActivityFactory.class).create();
		mItems = ActivityFactory.getFactory().getManagerItems();
	}

	@After
	public void destroy() {
		// Every test builds a new activity in create(), so each one is destroyed here once its
		// test ends.
		mGame.destroy();
	}

	@Test
	public void ingredientsKeepTheirOrderCountAndFirstStep() {
		// Toy Car is "28^1,4^2,8^1": Box, then two Metal, then Rubber
		final Ingredient[] car = mItems.getItemByID(40).getIngredients();
		assertEquals(3, car.length);
		// Each row is item id, quantity and index, and the index is the build step where that
		// ingredient starts: Box starts at step 0, Metal at 0+1=1 and fills steps 1 and 2, and
		// Rubber at 1+2=3.
		final int[][] expected = { { 28, 1, 0 }, { 4, 2, 1 }, { 8, 1, 3 } };
		for (int i = 0; i < expected.length; i++) {
			// assertSame shows an ingredient refers to the very Item the manager holds under that
			// id.
			assertSame(mItems.getItemByID(expected[i][0]), car[i].item);
			assertEquals(expected[i][1], car[i].quantity);
			assertEquals(expected[i][2], car[i].index);
		}
		// an ingredient can be a builder; a supply's empty recipe gives no ingredients
		assertSame(mItems.getItemByID(103), mItems.getItemByID(105).getIngredients()[1].item);
		assertEquals(0, mItems.getItemByID(1).getIngredients().length);
	}

	@Test
	public void pinningKeepsOnePinPerTypeAndASecondTapUnpins() {
		final Item box = mItems.getItemByID(28), cup = mItems.getItemByID(29), assembler = mItems.getItemByID(100);
		mItems.pinItem(box);
		mItems.pinItem(assembler);
		// Box and Cup share a type, so pinning Cup takes the pin from Box, while Assembler, of
		// another type, keeps its own.
		mItems.pinItem(cup);
		assertFalse(box.isPinned());
		assertTrue(cup.isPinned());
		assertTrue(assembler.isPinned());

		// A second pin on a pinned item only unpins it: Box does not get its pin back.
		mItems.pinItem(cup);
		assertFalse(cup.isPinned());
		assertFalse(box.isPinned());
		assertTrue(assembler.isPinned());
	}
}
