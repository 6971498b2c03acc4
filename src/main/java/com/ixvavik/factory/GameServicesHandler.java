/*
 * Connects game progress to Google Play Games: sign-in, opening the achievements and leaderboards
 * screens, unlocking achievements and submitting times. A request to open a screen goes through
 * startOrLoginFor; if the player is not signed in, the wanted screen is stored in mLoginTarget and
 * opened from onSignInSucceeded. Game events and doInitialChecks call unlockAchievement and
 * submitLeaderboard. Both of these discard the event when the player is not signed in or has made
 * an in-app purchase. The auto-login setting is switched on after a successful sign-in, and off
 * after a failure or a reconnect-required result.
 */
package com.ixvavik.factory;

import android.content.Intent;
import android.util.Log;
import android.view.Gravity;

import com.ixvavik.factory.items.Item;
import com.ixvavik.factory.items.ItemProduct;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.example.games.basegameutils.BaseGameActivity;
import com.google.example.games.basegameutils.GameHelper;

import java.util.HashSet;

public class GameServicesHandler {

	public enum Achievement {
		BOX,
		RETAIL,
		EARN_1000,
		EARN_10K,
		EARN_100K,
		EARN_1M,
		SELF_REPLICATION,
	}
	
	public enum Leaderboard {
		TIMETO_1000,
		TIMETO_10K,
		TIMETO_100K,
	}
	
	/**
	 * Screen to open once a pending sign-in finishes; NONE means nothing is pending.
	 */
	private enum LoginTarget {
		NONE,
		ACHIEVEMENTS,
		LEADERBOARDS
	}

	/**
	 * Passed to startActivityForResult and matched again in onActivityResult, so the two values
	 * must stay distinct.
	 */
	private static final int REQUEST_ACHIEVEMENTS = 0;
	private static final int REQUEST_LEADERBOARDS = 1;
	
	private final BaseGameActivity mActivity;
	private GameHelper mGameHelper;
	/**
	 * Achievements already sent during this instance's life. An entry is added only after a real
	 * unlock call, so dropped attempts can be retried later.
	 */
	private HashSet<Achievement> mUnlockSent = new HashSet<Achievement>();
	private LoginTarget mLoginTarget = LoginTarget.NONE;
	
	public GameServicesHandler(BaseGameActivity activity) {
		mActivity = activity;
		// create helper
		mGameHelper = activity.getGameHelper();
		mGameHelper.enableDebugLog(true);
		// Connects on start only while the stored setting is on; it is cleared on sign-in failure
		// and on reconnect-required results.
		mGameHelper.setConnectOnStart(SettingsManager.isGamesAutoLogin());
	}
	
	public boolean shouldPromptForInitialSignIn() {
		return !mGameHelper.isSignedIn() && !mGameHelper.isConnecting();
	}
	
	/*
	 * Handle service login process correctly.
	 */
	
	public void onSignInFailed() {
		Log.d("factory", "onSignInFailed: " + mLoginTarget);
		// Clears the pending target so a later successful sign-in does not open a screen asked for
		// before this failure.
		mLoginTarget = LoginTarget.NONE;
		SettingsManager.setGamesAutoLogin(false);
	}

	public void onSignInSucceeded() {
		Log.d("factory", "onSignInSucceeded: " + mLoginTarget);
		
		Games.setGravityForPopups(mGameHelper.getApiClient(), Gravity.BOTTOM | Gravity.CENTER);
		
		// The tutorial modal's games prompt is hidden because sign-in has now happened.
		FragmentModal promptTutorial = ActivityFactory.getActivity().getPromptTutorial();
		if (promptTutorial != null && promptTutorial.isVisible()) {
			promptTutorial.hideGameServicesPrompt();
		}
		
		SettingsManager.setGamesAutoLogin(true);
		
		// Replays the screen requested before sign-in; the player is now signed in, so
		// startOrLoginFor launches the intent directly.
		switch (mLoginTarget) {
		case ACHIEVEMENTS:
			showAchievements();
			break;
		case LEADERBOARDS:
			showLeaderboards();
			break;
		case NONE:
			break;
		}
		// Reset after the replay so the screen opens only once per request.
		mLoginTarget = LoginTarget.NONE;
		
		// Catches up on progress made while signed out, because unlock and submit calls made then
		// were dropped.
		doInitialChecks();
	}
	
	/*
	 * Callable methods
	 */
	
	public void showAchievements() {
		startOrLoginFor(LoginTarget.ACHIEVEMENTS, REQUEST_ACHIEVEMENTS);
	}
	
	public void showLeaderboards() {
		startOrLoginFor(LoginTarget.LEADERBOARDS, REQUEST_LEADERBOARDS);
	}
	
	/*
	 * Supporting methods to launch intents, login, connect to service
	 */

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handled = false;
		// Only a reconnect-required result from one of this class's two screens is handled: it
		// disconnects and turns auto-login off. Any other combination returns false, leaving the
		// result to the caller.
		if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
			switch (requestCode) {
			case REQUEST_ACHIEVEMENTS:
			case REQUEST_LEADERBOARDS:
				Log.d("factory", "clear login");
				SettingsManager.setGamesAutoLogin(false);
				mGameHelper.disconnect();
				handled = true;
				break;
			}
		}
		return handled;
	}
	
	public void onSignInButton() {
		// Guards against starting a second sign-in while one is running or the player is already
		// signed in.
		if (!mGameHelper.isSignedIn() && !mGameHelper.isConnecting()) {
			mGameHelper.beginUserInitiatedSignIn();
		} else {
			Log.d("factory", "did not initiate sign-in: " + mGameHelper.isSignedIn() + "/" + mGameHelper.isConnecting());
		}
	}
	
	private void startOrLoginFor(LoginTarget target, int requestCode) {
		if (mGameHelper.isSignedIn()) {
			Log.d("factory", "launch: " + target);
			mActivity.startActivityForResult(getIntentFor(target), requestCode);
		} else {
			Log.d("factory", "start login for: " + target);
			mLoginTarget = target;
			// While a connection is already in progress only the target is recorded; that
			// attempt's success replays it.
			if (!mGameHelper.isConnecting()) {
				mGameHelper.beginUserInitiatedSignIn();
			}
		}
	}
	
	private Intent getIntentFor(LoginTarget target) {
		// NONE yields null; the only callers pass ACHIEVEMENTS or LEADERBOARDS.
		Intent intent = null;
		switch (target) {
		case ACHIEVEMENTS:
			intent = Games.Achievements.getAchievementsIntent(mGameHelper.getApiClient()); 
			break;
		case LEADERBOARDS:
			intent = Games.Leaderboards.getAllLeaderboardsIntent(mGameHelper.getApiClient());
			break;
		case NONE:
			break;
		}
		return intent;
	}
	
	/*
	 * Achievement stuff
	 */
	
	public void unlockAchievement(Achievement achievement) {
		// did we already notify of this?
		if (!mUnlockSent.contains(achievement)) {
			// always enforce checks here (sign-in, IAP)
			if (!mGameHelper.isSignedIn()) {
				dropGameServiceEvent("Achievement", achievement.toString(), "not signed in");
			} else if (ActivityFactory.getFactory().didIAP()) {
				dropGameServiceEvent("Achievement", achievement.toString(), "purchased IAP");
			} else {
				// Recorded before the unlock call, so later triggers of the same achievement stop
				// at the contains check.
				mUnlockSent.add(achievement);
				Games.Achievements.unlock(mGameHelper.getApiClient(), getAchievementId(achievement));
			}
		}
	}
	
	private String getAchievementId(Achievement achievement) {
		// Every enum value has a case; a new Achievement value needs one too, or null is passed to
		// unlock.
		String id = null;
		switch (achievement) {
		case BOX:
			id = ActivityFactory.getStaticResources().getString(R.string.achievement_box);
			break;
		case RETAIL:
			id = ActivityFactory.getStaticResources().getString(R.string.achievement_retail);
			break;
		case EARN_1000:
			id = ActivityFactory.getStaticResources().getString(R.string.achievement_1000);
			break;
		case EARN_10K:
			id = ActivityFactory.getStaticResources().getString(R.string.achievement_10k);
			break;
		case EARN_100K:
			id = ActivityFactory.getStaticResources().getString(R.string.achievement_100k);
			break;
		case EARN_1M:
			id = ActivityFactory.getStaticResources().getString(R.string.achievement_1m);
			break;
		case SELF_REPLICATION:
			id = ActivityFactory.getStaticResources().getString(R.string.achievement_selfreplication);
			break;
		}
		return id;
	}
	
	/*
	 * Leaderboards
	 */
	
	public void submitLeaderboard(Leaderboard leaderboard, long time) {
		// always enforce checks here (sign-in, IAP)
		if (!mGameHelper.isSignedIn()) {
			dropGameServiceEvent("Leaderboard", leaderboard.toString(), "not signed in");
		} else if (ActivityFactory.getFactory().didIAP()) {
			dropGameServiceEvent("Leaderboard", leaderboard.toString(), "purchased IAP");
		} else {
			// Unlike achievements there is no de-duplication, so every crossing and every
			// doInitialChecks run submits again.
			Games.Leaderboards.submitScore(mGameHelper.getApiClient(), getLeaderboardId(leaderboard), time);
		}
	}
	
	private String getLeaderboardId(Leaderboard leaderboard) {
		// A new Leaderboard value needs a case here, or a null id is submitted.
		String id = null;
		switch (leaderboard) {
		case TIMETO_1000:
			id = ActivityFactory.getStaticResources().getString(R.string.leaderboard_time_to_1000);
			break;
		case TIMETO_10K:
			id = ActivityFactory.getStaticResources().getString(R.string.leaderboard_time_to_10000);
			break;
		case TIMETO_100K:
			id = ActivityFactory.getStaticResources().getString(R.string.leaderboard_time_to_100000);
			break;
		}
		return id;
	}
	
	/*
	 * Game progress checks and events
	 */
	
	private void doInitialChecks() {
		if (SettingsManager.isTutorialComplete()) {
			unlockAchievement(Achievement.BOX);
		}
		// Item 103 is the id onItemBuilt maps to SELF_REPLICATION; a count above zero means at
		// least one is held.
		if (ActivityFactory.getFactory().getManagerItems().getItemByID(103).getCount() > 0) {
			unlockAchievement(Achievement.SELF_REPLICATION);
		}
		double salesTotal = ActivityFactory.getFactory().getManagerSales().getTotalSales();
		// The checks are independent rather than else-if. For example, a total of 150000 unlocks
		// the 1000, 10K and 100K achievements and submits three times. 1M has no leaderboard.
		if (salesTotal >= 1000.0) {
			unlockAchievement(Achievement.EARN_1000);
			submitLeaderboard(Leaderboard.TIMETO_1000, ActivityFactory.getFactory().getGameTimeTotal());
		}
		if (salesTotal >= 10000.0) {
			unlockAchievement(Achievement.EARN_10K);
			submitLeaderboard(Leaderboard.TIMETO_10K, ActivityFactory.getFactory().getGameTimeTotal());
		}
		if (salesTotal >= 100000.0) {
			unlockAchievement(Achievement.EARN_100K);
			submitLeaderboard(Leaderboard.TIMETO_100K, ActivityFactory.getFactory().getGameTimeTotal());
		}
		if (salesTotal >= 1E06) {
			unlockAchievement(Achievement.EARN_1M);
		}
	}

	/**
	 * Hooks that take no action here.
	 */
	public void onGameRestart() {}
	public void onItemUnlocked(Item item) {}

	public void onItemBuilt(ItemProduct item) {
		switch (item.getId()) {
		// Item 28 unlocks BOX, the same achievement doInitialChecks grants when the tutorial is
		// complete.
		case 28:
			unlockAchievement(Achievement.BOX);
			break;
		case 103:
			unlockAchievement(Achievement.SELF_REPLICATION);
			break;
		}
		// Checked apart from the id switch, so one item can unlock both an id-based achievement
		// and RETAIL.
		if (item.isRetail()) {
			unlockAchievement(Achievement.RETAIL);
		}
	}

	/**
	 * Crossing means lastSales is below the threshold and totalSales is at or above it. With
	 * lastSales 1000 and totalSales 1500, lastSales < 1000 is false, so EARN_1000 does not fire
	 * again.
	 */
	public void onSaleCollected(double lastSales, double totalSales) {
		// Fires only when a threshold is crossed by this sale. For example, going from 900 to 1200
		// unlocks EARN_1000, and going from 900 to 12000 handles both 1000 and 10K.
		if (lastSales < 1000.0 && totalSales >= 1000.0) {
			unlockAchievement(Achievement.EARN_1000);
			submitLeaderboard(Leaderboard.TIMETO_1000, ActivityFactory.getFactory().getGameTimeTotal());
		}
		if (lastSales < 10000.0 && totalSales >= 10000.0) {
			unlockAchievement(Achievement.EARN_10K);
			submitLeaderboard(Leaderboard.TIMETO_10K, ActivityFactory.getFactory().getGameTimeTotal());
		}
		if (lastSales < 100000.0 && totalSales >= 100000.0) {
			unlockAchievement(Achievement.EARN_100K);
			submitLeaderboard(Leaderboard.TIMETO_100K, ActivityFactory.getFactory().getGameTimeTotal());
		}
		if (lastSales < 1E06 && totalSales >= 1E06) {
			unlockAchievement(Achievement.EARN_1M);
		}
	}
	
	/**
	 * Does nothing here.
	 */
	public void onTimePassed(long last, long total) {}

	private void dropGameServiceEvent(String serviceType, String action, String reason) {
		// The event is only logged, not queued; after sign-in, doInitialChecks is what recovers
		// dropped progress.
		Log.v("factory", "Dropping " + serviceType + " [" + action + "]: " + reason);
	}
}
