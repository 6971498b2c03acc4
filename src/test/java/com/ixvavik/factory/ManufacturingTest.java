/*
 * Tests the manufacturing tab's product cards. launch writes the tutorial answers and unlocks into
 * SettingsManager's preferences before starting, pauses the Choreographer and opens the tab. A
 * card is found by the text of its name label. State changes go through the game loop, after which
 * the game runs 1500 ms so the views can follow. Build progress is read by drawing the build bar
 * into a Canvas that counts the blocks it is asked to fill. Sounds are checked through the static
 * SoundPool of SoundManager.
 */
package com.ixvavik.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvavik.factory.items.Item;
import com.ixvavik.factory.items.ItemBuilder;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/** The manufacturing tab: product cards built step by step, their ingredient lists, pins and retail marks. */
@RunWith(RobolectricTestRunner.class)
public class ManufacturingTest {

	private ActivityController<ActivityFactory> mGame;
	private ActivityFactory mActivity;

	@After
	public void stop() {
		mGame.pause().stop().destroy();
	}

	@Test
	public void tappingAProductBuildsItStepByStep() throws Exception {
		launch();
		final View box = card("Box");
		final Item cardboard = item(1);
		// At 998 boxes, one more reaches the stock limit of 999 seen at the end of the test.
		onGameLoop(() -> item(28).setCount(998));
		assertEquals(string(R.string.label_build), text(box, R.id.item_text_build));

		// one cardboard in stock: the first of the box's three steps takes it
		tapToBuild(box);
		assertEquals(0, cardboard.getCount());
		assertEquals(1, filledSteps(box));
		assertEquals(string(R.string.label_need_materials), text(box, R.id.item_text_build));

		assertFalse(wasPlayed(R.raw.build_blocked));
		tapToBuild(box);
		// A tap without materials plays build_blocked and fills no step.
		assertTrue(wasPlayed(R.raw.build_blocked));
		assertEquals(1, filledSteps(box));

		onGameLoop(() -> cardboard.setCount(2));
		assertEquals(string(R.string.label_build), text(box, R.id.item_text_build));
		tapToBuild(box);
		// The third tap is not followed by runGame; waitFor below runs the game until the bar is
		// complete.
		GameDriver.tap(box.findViewById(R.id.item_main_container));
		FrameTest.waitFor(() -> string(R.string.label_complete).equals(text(box, R.id.item_text_build)));
		assertEquals(3, filledSteps(box));

		// after the cooldown the box joins the stock, which is now full
		GameDriver.runGame(1500);
		// Count 999 shows the stock limit, so the label switches to label_item_max.
		assertEquals("999", text(box, R.id.item_text_count));
		assertEquals(string(R.string.label_item_max), text(box, R.id.item_text_build));

		// a box in hand is all the toy car and the tier-1 assembler were missing
		assertEquals(View.VISIBLE, card("Toy Car").getVisibility());
		assertEquals(View.VISIBLE, card("Assembler T1").getVisibility());
		// The radio still lacks something and stays hidden.
		assertEquals(View.GONE, card("Radio").getVisibility());
		final View announce = mActivity.findViewById(R.id.unlock_announce);
		assertEquals(View.VISIBLE, announce.getVisibility());
		// When several items unlock together, the announcement names the toy car.
		assertEquals("Toy Car", text(announce, R.id.unlock_item_name));
	}

	@Test
	public void cardButtonsShowIngredientsPinOnePerTypeAndExplainRetail() {
		launch();
		final View box = card("Box");
		final View cup = card("Cup");

		final View list = cup.findViewById(R.id.item_ingredients_scroll);
		GameDriver.tap(cup.findViewById(R.id.item_button_ingredients));
		assertEquals(View.VISIBLE, list.getVisibility());
		final ViewGroup lines = (ViewGroup) cup.findViewById(R.id.item_ingredients);
		assertEquals(1, lines.getChildCount());
		assertEquals("Plastic", text(lines.getChildAt(0), R.id.item_ingredient_name));
		// One line, since the cup needs only plastic.
		assertEquals("002/002 001", text(lines.getChildAt(0), R.id.item_ingredient_counts));
		GameDriver.tap(cup.findViewById(R.id.item_button_ingredients));
		// A second tap hides the list again; INVISIBLE keeps the card's size.
		assertEquals(View.INVISIBLE, list.getVisibility());

		tapPin(box);
		// The pin's alpha shows its state: 0.8 when pinned, 0.3 when not.
		assertEquals(0.8f, box.findViewById(R.id.item_pin).getAlpha(), 0.01f);
		// Only one product of a type can be pinned, so pinning the cup unpins the box.
		tapPin(cup);
		assertTrue(item(29).isPinned());
		assertFalse(item(28).isPinned());
		assertEquals(0.3f, box.findViewById(R.id.item_pin).getAlpha(), 0.01f);
		tapPin(cup);
		assertFalse(item(29).isPinned());

		// The money icon appears only on products marked for retail, and the box is not one of
		// them.
		assertEquals(View.GONE, box.findViewById(R.id.item_icon_money).getVisibility());
		GameDriver.tap(cup.findViewById(R.id.item_icon_money));
		assertEquals(string(R.string.toast_retail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aBuilderCardKeepsTheMarkOfTheReplicatorAimingAtIt() {
		// Item 100, the Assembler T1, is unlocked from the start so its card is shown.
		launch(100);
		final View assembler = card("Assembler T1");
		final View mark = assembler.findViewById(R.id.item_image_icon_target);
		// One unit of item 103 gives the replicator that aims at the assembler.
		onGameLoop(() -> item(103).setCount(1));

		// the replicator builds what is pinned among the builders; the assembler builds the pinned box
		tapPin(card("Box"));
		tapPin(assembler);
		// The builders need 2.5 s of game time to take up their new targets.
		GameDriver.runGame(2500);
		assertEquals(View.VISIBLE, mark.getVisibility());

		// the assembler turns to the cup: its own target changes, the replicator's does not
		tapPin(card("Cup"));
		GameDriver.runGame(2500);
		assertSame(item(29), ((ItemBuilder) item(100)).getBuildTarget());
		// Changing what the assembler builds leaves the replicator aimed at the assembler, so the
		// mark stays.
		assertSame(item(100), ((ItemBuilder) item(103)).getBuildTarget());
		assertEquals(View.VISIBLE, mark.getVisibility());
	}

	/**
	 * Starts a game whose tutorial prompt was answered "no" earlier, as SettingsManager keeps it, with
	 * the given items unlocked before, and opens the manufacturing tab once its cards are in.
	 */
	private void launch(final int... unlocked) {
		// Points SettingsManager at the default preferences first, so the flags below are written
		// where the game reads them at launch.
		SettingsManager.setPreferences(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
		SettingsManager.setTutorialPrompted();
		// Both flags are set, so neither the prompt nor the tutorial opens over the tab.
		SettingsManager.setTutorialComplete();
		for (int id : unlocked) {
			SettingsManager.setItemUnlocked(id);
		}
		// frames come with the clock, so a running fade does not carry the game past the 500 ms cooldown
		ShadowChoreographer.setPaused(true);
		GameDriver.prepareDevice();
		mGame = GameDriver.launch();
		mActivity = mGame.get();
		((ViewPager) mActivity.findViewById(R.id.pager)).setCurrentItem(ActivityFactory.TAB_INDEX_MANUFACTURING);
		// Three seconds of game time for the tab's cards to be created and laid out.
		GameDriver.runGame(3000);
	}

	private View card(final String name) {
		final ViewGroup grid = (ViewGroup) mActivity.getCurrentTab().getView().findViewById(R.id.grid_layout);
		for (int i = 0; i < grid.getChildCount(); i++) {
			final TextView label = (TextView) grid.getChildAt(i).findViewById(R.id.item_text_name);
			// Grid children without a name label are skipped.
			if (label != null && name.equals(label.getText().toString())) {
				return grid.getChildAt(i);
			}
		}
		// Failing with the product name makes a missing card easy to spot in the test report.
		throw new AssertionError("no card for " + name);
	}

	private static void tapToBuild(final View card) {
		GameDriver.tap(card.findViewById(R.id.item_main_container));
		// 300 ms lets the step apply, yet stays well under the 1500 ms used to finish a build.
		GameDriver.runGame(300);
	}

	private static void tapPin(final View card) {
		GameDriver.tap(card.findViewById(R.id.item_pin));
		GameDriver.runGame(300);
	}

	/** Runs the change on the game loop, as the game's own events run, and lets the views follow. */
	private static void onGameLoop(final Runnable change) {
		assertTrue(GameDriver.onLoop(change, 5));
		// 1500 ms lets the cards redraw and any cooldown that the change starts run out.
		GameDriver.runGame(1500);
	}

	private static Item item(final int id) {
		return ActivityFactory.getFactory().getManagerItems().getItemByID(id);
	}

	private String string(final int id) {
		return mActivity.getString(id);
	}

	private static String text(final View parent, final int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Counts the build bar's blocks drawn in the done colour. */
	private int filledSteps(final View card) {
		final View bar = card.findViewById(R.id.item_builder_bar);
		// Only blocks drawn in blue_active count as done steps; empty blocks use another colour.
		final int done = mActivity.getResources().getColor(R.color.blue_active);
		// A one-element array, because the anonymous Canvas below can only change a final
		// variable's contents.
		final int[] filled = { 0 };
		// The bar must have been laid out: a zero width or height makes createBitmap throw.
		bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawRect(float left, float top, float right, float bottom, Paint paint) {
				// drawRect only counts and draws nothing, so the bitmap stays blank.
				filled[0] += paint.getColor() == done ? 1 : 0;
			}
		});
		return filled[0];
	}

	private static boolean wasPlayed(final int sound) throws Exception {
		// The sound pool is a private static field, so it is read through reflection with a null
		// target.
		final Field pool = SoundManager.class.getDeclaredField("mSoundPool");
		pool.setAccessible(true);
		// ShadowSoundPool reports whether the resource was both loaded and played at least once.
		return shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(sound);
	}
}
