/*
 * Robolectric tests of saving and restoring the whole game. Autosave writes nothing until the
 * tutorial prompt is answered, and the next launch reads the file back. A save file that cannot
 * restore shows an error, is deleted, and leaves the game at its starting balance. A snapshot from
 * a played game, restored into a fresh one, must reproduce every key, and each manager must hold
 * at least one value a new game does not. Saves are compared key by key through Save's private
 * mData map, read by reflection.
 */
package com.ixvavik.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import com.ixvavik.factory.core.Factory;
import com.ixvavik.factory.items.Item;
import com.ixvavik.saveable.Save;
import com.ixvavik.saveable.Saveable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {

	/**
	 * One second of game time at a time, 1000 ms per idle.
	 */
	private static void advance(final int seconds) {
		for (int i = 0; i < seconds; i++) {
			GameDriver.idle(1000);
		}
	}

	private static Map<String, String> data(final Save save) {
		// Read by reflection: Save's private map from scoped key to stored text.
		return ReflectionHelpers.getField(save, "mData");
	}

	private static Save snapshot(final Factory factory) {
		final Save save = new Save();
		// The scope "root." is the prefix of every key that the checks below match.
		factory.addToSave(save, "root.");
		return save;
	}

	@Test
	public void autosaveStartsOnceThePromptIsAnsweredAndTheSplashRestoresTheGame() {
		ActivityController<ActivityFactory> game = GameTabTest.start(0);
		final ActivityFactory first = game.get();
		GameTabTest.quiet(first);
		// 31 s pass with the prompt still unanswered, and no save file appears.
		advance(31);
		assertFalse(Save.isSaveFile(first, "save.bin"));

		GameDriver.tap(GameTabTest.prompt(first, R.id.modal_no));
		GameTabTest.onLoop(() -> {
			// The starting balance of 100 plus 23 gives the 123 expected in the file and after the
			// relaunch.
			ActivityFactory.getFactory().getManagerFinance().adjustBalance(23);
			GameTabTest.item(1).setCount(9);
		});
		advance(31);
		// Polls for up to 100 × 20 ms for the autosave file to appear.
		for (int i = 0; i < 100 && !Save.isSaveFile(first, "save.bin"); i++) {
			GameDriver.idle(20);
		}
		// Keys are the manager's scope plus the field name.
		assertEquals(123.0, Save.readSaveFile(first, "save.bin").getDouble("root.mManagerFinance.", "mAccountBalance"), 0.001);
		final long time = ActivityFactory.getFactory().getGameTimeTotal();
		game.pause().stop().destroy();

		game = GameDriver.launch();
		final Factory factory = ActivityFactory.getFactory();
		// After the launch has restored the file, no save is left ready.
		assertFalse(Save.hasReadySave());
		assertEquals(123.0, factory.getManagerFinance().getAccountBalance(), 0.001);
		assertEquals(9, GameTabTest.item(1).getCount());
		// Game time resumes from the saved total and then grows by at least 1000 over 1500 ms of
		// running.
		assertTrue(factory.getGameTimeTotal() >= time);
		GameDriver.runGame(1500);
		assertTrue(factory.getGameTimeTotal() >= time + 1000);
		game.pause().stop().destroy();
	}

	@Test
	public void aSaveThatFailsToRestoreShowsTheErrorAndIsDeleted() {
		final Context context = RuntimeEnvironment.getApplication();
		// a save that reads back but lacks the managers' keys
		Save.createSave(context, new Saveable() {
			@Override
			public void addToSave(Save save, String scope) {
				// Only mGameNumber is written, so the managers' keys are missing when the game
				// reads it.
				save.put(scope, "mGameNumber", 4);
			}

			@Override
			public void restoreFromSave(Save save, String scope) {
			}
		}, "save.bin");
		final ActivityController<ActivityFactory> game = GameTabTest.start(0);
		final AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		// The message begins with the error_save text formatted with an empty argument.
		assertTrue(shadowOf(error).getMessage().toString().startsWith(context.getString(R.string.error_save, "")));
		assertFalse(Save.isSaveFile(context, "save.bin"));
		assertFalse(Save.hasReadySave());
		// The game starts fresh at its balance of 100.
		assertEquals(100.0, ActivityFactory.getFactory().getManagerFinance().getAccountBalance(), 0.001);
		game.pause().stop().destroy();
	}

	@Test
	public void everyManagersKeysRestoreWhatWasSaved() {
		ActivityController<ActivityFactory> game = GameTabTest.start(R.id.modal_no);
		final Factory played = ActivityFactory.getFactory();
		GameTabTest.quiet(game.get());
		GameTabTest.onLoop(() -> {
			for (Item item : played.getManagerItems().getItems()) {
				// Counts run from 3 to 9, so every item holds a value a new game does not.
				item.setCount(item.getId() % 7 + 3);
			}
			played.getManagerItems().pinItem(GameTabTest.item(29));
			played.getManagerInventory().adjustAmount(GameTabTest.item(40), 1);
			played.getManagerFinance().adjustBalance(42.5);
			played.applyIAP("supply_drop0", "order");
		});
		GameTabTest.order(28, 2);
		GameTabTest.build(game.get(), 28, 4);
		GameDriver.runGame(3000);
		// The loop is paused and stopped before the snapshot, so no value changes while it is
		// copied.
		game.pause().stop();
		GameDriver.idle(100);
		final Save save = snapshot(played);
		game.destroy();

		// With the file deleted, the relaunch starts a new game rather than restoring the played
		// one.
		Save.deleteSaveFile(RuntimeEnvironment.getApplication(), "save.bin");
		game = GameDriver.launch();
		game.pause().stop();
		GameDriver.idle(100);
		final Factory fresh = ActivityFactory.getFactory();
		// The fresh game's own values, kept to show below that the restore changed something under
		// each scope.
		final Map<String, String> before = data(snapshot(fresh));
		Save.restoreSave(save, fresh);
		// After the restore, a new snapshot equals the saved map key for key.
		assertEquals(data(save), data(snapshot(fresh)));
		// each manager that saves anything held values the new game did not
		for (String scope : new String[] {"root.mGame", "root.mDidIAP", "root.mManagerFinance.", "root.mManagerItems.", "root.mManagerStats.",
				"root.mManagerManufacturing.", "root.mManagerInventory.", "root.mManagerSales."}) {
			boolean differs = false;
			for (Map.Entry<String, String> entry : data(save).entrySet()) {
				// A scope counts as differing if any key under its prefix has a value unlike the
				// fresh game's.
				differs |= entry.getKey().startsWith(scope) && !entry.getValue().equals(before.get(entry.getKey()));
			}
			assertTrue(scope, differs);
		}
		// an empty int array reads back empty
		save.put("root.", "mEmpty", new int[0]);
		assertEquals(0, save.getIntArray("root.", "mEmpty").length);
		game.destroy();
	}
}
