/*
 * Tests the game-services link of ActivityFactory, through the activity's GameHelper and the
 * GoogleApiClient it holds. These tests ask that client for unlocked achievements and for best
 * scores, both keyed by string resources. Sign-in can start from the achievements and leaderboards
 * buttons or from the tutorial prompt. Builds and collected sales unlock achievements and post
 * game times, and progress made while signed out is sent once the player signs in. A
 * reconnect-required result signs the player out, and nothing is reported once a purchase has been
 * applied. Launch and game-driving come from the static helpers of GameTabTest.
 */
package com.ixvavik.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.ixvavik.factory.core.Factory;
import com.ixvavik.factory.events.EventApplyIAP;
import com.ixvavik.factory.items.ItemProduct;
import com.ixvavik.factory.items.Order;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.example.games.basegameutils.GameHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {

	private ActivityController<ActivityFactory> mGame;
	private ActivityFactory mActivity;
	private GameHelper mHelper;
	private GoogleApiClient mService;

	@After
	public void tearDown() {
		mGame.pause().stop().destroy();
	}

	private void open(final int answer) {
		mGame = GameTabTest.start(answer);
		mActivity = mGame.get();
		mHelper = mActivity.getGameHelper();
		// The helper and client are kept so that each test can read sign-in state and what was
		// reported.
		mService = mHelper.getApiClient();
	}

	private boolean unlocked(final int achievement) {
		return mService.getUnlockedAchievements().contains(mActivity.getString(achievement));
	}

	private Long best(final int leaderboard) {
		// Null means no score was ever posted to that leaderboard.
		return mService.getBestScore(mActivity.getString(leaderboard));
	}

	/** The next screen started for a result, past the splash's start of the game. */
	private ShadowActivity.IntentForResult screen() {
		// Each call takes entries off the shadow's queue, so a screen seen by one call is gone for
		// the next; null means none is left.
		ShadowActivity.IntentForResult next;
		do {
			next = shadowOf(mActivity).getNextStartedActivityForResult();
		} while (next != null && next.requestCode == -1);
		return next;
	}

	@Test
	public void achievementsButtonSignsInFirstThenLeaderboardsOpensAtOnce() {
		open(R.id.modal_no);
		GameTabTest.tab(mActivity, 5);

		mActivity.findViewById(R.id.button_achievements).performClick();
		// While signed out, the button first starts connecting and opens nothing.
		assertTrue(mHelper.isConnecting());
		assertNull(screen());
		GameDriver.idle(50);
		assertTrue(mHelper.isSignedIn());
		ShadowActivity.IntentForResult screen = screen();
		assertEquals(Games.ACTION_SHOW_ACHIEVEMENTS, screen.intent.getAction());
		// The achievements screen uses request code 0, and the leaderboards screen uses 1.
		assertEquals(0, screen.requestCode);

		// Already signed in, so the leaderboards screen opens at once without a second connect.
		mActivity.findViewById(R.id.item_games_leaderboards).performClick();
		screen = screen();
		assertEquals(Games.ACTION_SHOW_LEADERBOARDS, screen.intent.getAction());
		assertEquals(1, screen.requestCode);
	}

	@Test
	public void tutorialPromptSignInButtonSignsInAndHidesItself() {
		open(0);
		final View login = GameTabTest.prompt(mActivity, R.id.modal_login);
		assertEquals(View.VISIBLE, login.getVisibility());
		GameDriver.tap(login);
		assertTrue(mHelper.isSignedIn());
		assertTrue(SettingsManager.isGamesAutoLogin());
		// INVISIBLE rather than GONE, so the prompt's layout keeps its size.
		assertEquals(View.INVISIBLE, login.getVisibility());
	}

	@Test
	public void buildsAndCollectedSalesUnlockAchievementsAndSubmitTheGameTime() {
		open(0);
		GameDriver.tap(GameTabTest.prompt(mActivity, R.id.modal_login));
		// Signs in from the prompt first, then declines the tutorial with the same prompt.
		GameDriver.tap(GameTabTest.prompt(mActivity, R.id.modal_no));
		GameTabTest.quiet(mActivity);
		assertTrue(mService.getUnlockedAchievements().isEmpty());
		GameTabTest.onLoop(() -> {
			GameTabTest.item(1).setCount(3);
			// Three of item 1 are enough for the box, and two of item 6 are enough for the cup.
			GameTabTest.item(6).setCount(2);
		});

		GameTabTest.build(mActivity, 28, 3);
		assertTrue(unlocked(R.string.achievement_box));
		assertFalse(unlocked(R.string.achievement_retail));
		GameTabTest.build(mActivity, 29, 2);
		// The retail achievement needs product 29, not only product 28.
		assertTrue(unlocked(R.string.achievement_retail));

		GameTabTest.onLoop(() -> GameTabTest.item(28).setCount(167));
		final long before = ActivityFactory.getFactory().getGameTimeTotal();
		// At the box's unit value of 6, seen in GameTabTest's stats test, 167 boxes bring 1002,
		// which is past 1000 but short of 10 000.
		GameTabTest.sell(mActivity, 28, 167);
		assertTrue(unlocked(R.string.achievement_1000));
		assertFalse(unlocked(R.string.achievement_10k));
		// The posted time falls between the game time before the sale and the game time now.
		assertTrue(best(R.string.leaderboard_time_to_1000) > before);
		assertTrue(best(R.string.leaderboard_time_to_1000) <= ActivityFactory.getFactory().getGameTimeTotal());
		assertNull(best(R.string.leaderboard_time_to_10000));
	}

	@Test
	public void reconnectRequiredFromEitherScreenSignsOutAndTurnsAutoSignInOff() {
		open(R.id.modal_no);
		for (int button : new int[] {R.id.button_achievements, R.id.button_leaderboards}) {
			// The tap signs the player in again and turns auto sign-in back on, so each pass
			// starts signed in.
			GameDriver.tap(mActivity.findViewById(button));
			assertTrue(SettingsManager.isGamesAutoLogin());
			final ShadowActivity.IntentForResult screen = screen();
			// The result is delivered for the screen's own intent, as if the games screen had
			// asked for a reconnect.
			shadowOf(mActivity).receiveResult(screen.intent, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
			assertFalse(mHelper.isSignedIn());
			assertFalse(SettingsManager.isGamesAutoLogin());
		}
	}

	@Test
	public void progressWhileSignedOutIsSentAtSignInAndNothingAfterAPurchase() {
		open(R.id.modal_no);
		final Factory factory = ActivityFactory.getFactory();
		final GameServicesHandler services = mActivity.getGameServices();
		GameTabTest.onLoop(() -> {
			// Owning one unit of item 103 is enough for the self-replication achievement.
			GameTabTest.item(103).setCount(1);
			final Order order = new Order(factory.getManagerItems().getListOfItems(ItemProduct.PRODUCT_TYPES));
			order.setCount(GameTabTest.item(80), 60);
			// A paid order of 60 units of item 80 is enough for the 1000 and 10 000 sales goals,
			// while nothing is reported because the player is signed out.
			factory.getManagerSales().onOrderPaid(order);
		});
		assertTrue(mService.getUnlockedAchievements().isEmpty());

		GameDriver.tap(mActivity.findViewById(R.id.button_achievements));
		// Signing in sends every goal reached so far at once, the four achievements and two
		// leaderboards, but nothing for 100 000.
		assertEquals(new HashSet<String>(Arrays.asList(mActivity.getString(R.string.achievement_box), mActivity.getString(R.string.achievement_selfreplication),
				mActivity.getString(R.string.achievement_1000), mActivity.getString(R.string.achievement_10k))), mService.getUnlockedAchievements());
		assertNotNull(best(R.string.leaderboard_time_to_1000));
		assertNotNull(best(R.string.leaderboard_time_to_10000));
		assertNull(best(R.string.leaderboard_time_to_100000));

		// Called directly, since the player is signed in; these amounts cross the 100 000 goal.
		services.onSaleCollected(90000, 120000);
		assertTrue(unlocked(R.string.achievement_100k));
		assertNotNull(best(R.string.leaderboard_time_to_100000));

		// The purchase is posted as a game event and applied on the loop, which sets didIAP.
		factory.postEvent(new EventApplyIAP("supply_drop0", "order"));
		GameDriver.runGame(200);
		assertTrue(factory.didIAP());
		services.onItemBuilt((ItemProduct) GameTabTest.item(29));
		services.onSaleCollected(900000, 1.1E06);
		// After a purchase, neither a new build nor a larger sale unlocks anything.
		assertFalse(unlocked(R.string.achievement_retail));
		assertFalse(unlocked(R.string.achievement_1m));
	}
}
