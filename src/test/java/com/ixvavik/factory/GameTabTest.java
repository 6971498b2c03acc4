/*
 * Tests the tab at index 5 of ActivityFactory under Robolectric: the sound and music switches, the
 * graphs, the stats, the about and rating links, restart and NumberFormatter. The static helpers
 * start, tab, build, order, sell, onLoop, item and quiet drive a whole game through GameDriver,
 * and GamesTest uses them too. Game state is changed only inside onLoop, so that it runs on the
 * game loop, and views are read only after GameDriver has idled long enough for them to follow.
 * The StreamSoundPool shadow keeps stream ids in static lists that outlive each test, so a test
 * clears them before it counts. Each test launches its own activity, and tearDown destroys it.
 */
package com.ixvavik.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ixvavik.factory.core.Factory;
import com.ixvavik.factory.items.Item;
import com.ixvavik.factory.items.Order;
import com.ixvavik.saveable.Save;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

/**
 * The shadow is registered for the whole class, so every SoundPool created by the game in these
 * tests is a StreamSoundPool.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameTabTest.StreamSoundPool.class)
public class GameTabTest {

	/** A sound pool whose every play() gives a new stream id, and which keeps what stop() was given. */
	@Implements(SoundPool.class)
	public static class StreamSoundPool extends ShadowSoundPool {
		/**
		 * Holds every stream id handed out by _play, in order; tests read its size as the number
		 * of sounds played.
		 */
		static final List<Integer> sPlayed = new ArrayList<Integer>();
		static final List<Integer> sStopped = new ArrayList<Integer>();

		@Override
		@Implementation
		protected int _play(int soundID, float left, float right, int priority, int loop, float rate) {
			// Calling super keeps ShadowSoundPool's own record of the play, so checks such as
			// wasResourcePlayed still work.
			super._play(soundID, left, right, priority, loop, rate);
			// The id is derived from the list size, so every stream is distinct: the first play
			// after a clear gets 1000, the next 1001.
			sPlayed.add(1000 + sPlayed.size());
			return sPlayed.get(sPlayed.size() - 1);
		}

		/**
		 * Records the id without calling super, so a test can check that the exact stream returned
		 * by _play was stopped.
		 */
		@Implementation
		protected void stop(int streamID) {
			sStopped.add(streamID);
		}
	}

	private ActivityController<ActivityFactory> mGame;
	private ActivityFactory mActivity;

	@After
	public void tearDown() {
		// mGame is null when a test failed before launching, and destroying nothing would throw a
		// second error over the first.
		if (mGame != null) {
			// Runs the lifecycle down in order so the activity releases its players and game loop
			// before the next test starts.
			mGame.pause().stop().destroy();
		}
	}

	/** Launches through the splash and answers the tutorial prompt with the given button (0: leaves it open). */
	static ActivityController<ActivityFactory> start(final int answer) {
		// The device is prepared before launch, because launch reads what prepareDevice sets up.
		GameDriver.prepareDevice();
		final ActivityController<ActivityFactory> game = GameDriver.launch();
		// With 0 the tutorial prompt stays on screen, which the GamesTest sign-in tests need.
		if (answer != 0) {
			GameDriver.tap(prompt(game.get(), answer));
		}
		return game;
	}

	static View prompt(final ActivityFactory activity, final int id) {
		// Looks the button up inside the prompt fragment's own view, so it fails if the prompt is
		// no longer shown.
		return activity.getPromptTutorial().getView().findViewById(id);
	}

	static void tab(final ActivityFactory activity, final int index) {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(index);
		// Gives the pager time to change page and the new tab's views time to bind before the
		// caller reads them.
		GameDriver.idle(100);
	}

	/** The first view whose content description is the given string resource formatted with arg. */
	static View described(final ActivityFactory activity, final int resId, final Object arg) {
		final ArrayList<View> found = new ArrayList<View>();
		// Matches by content description rather than id, because each product card reuses the same
		// ids; the string is formatted with arg, for example a product name.
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(resId, arg), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		// Throws IndexOutOfBoundsException when nothing matches, which fails the test at the
		// missing view.
		return found.get(0);
	}

	/** Runs the given work on the game loop, as the game's own events do, and waits for it. */
	static void onLoop(final Runnable work) {
		// Fails the test if GameDriver.onLoop reports that the work did not run, then idles so the
		// views pick up the change.
		assertTrue(GameDriver.onLoop(work, 5));
		GameDriver.idle(50);
	}

	static Item item(final int id) {
		return ActivityFactory.getFactory().getManagerItems().getItemByID(id);
	}

	/** Taps the product's build bar on the Manufacturing tab the given number of times. */
	static void build(final ActivityFactory activity, final int id, final int taps) {
		tab(activity, 1);
		for (int i = 0; i < taps; i++) {
			// Each tap completes one step of the product's build bar, provided the materials are
			// in stock.
			GameDriver.tap(described(activity, R.string.accessibility_manufacturing_build, item(id).getName()));
		}
		// Lets the game run past the last step, so the built unit has reached the stock before the
		// caller checks.
		GameDriver.runGame(600);
	}

	/** Puts an order of count units of the product on sale on the game loop, as the sales agent does. */
	static void order(final int id, final int count) {
		onLoop(() -> {
			// The order is built against the live inventory, counted, then created, and only after
			// that handed to the sales manager.
			final Order order = new Order(ActivityFactory.getFactory().getManagerInventory().getInventory());
			order.setCount(item(id), count);
			order.createOrder();
			ActivityFactory.getFactory().getManagerSales().addOrder(order);
		});
	}

	/** Puts count units of the product on sale, waits for the order to sell and collects it on the Sales tab. */
	static void sell(final ActivityFactory activity, final int id, final int count) {
		order(id, count);
		tab(activity, 3);
		// Watches orders.get(0), so this assumes the new order is the first one in the sales list.
		final List<Order> orders = ActivityFactory.getFactory().getManagerSales().getOrders();
		// Polls for at most 600 rounds of 250 ms, 150 s of game time in all, for the order to
		// reach SOLD.
		for (int i = 0; i < 600 && orders.get(0).getState() != Order.State.SOLD; i++) {
			GameDriver.idle(250);
		}
		GameDriver.idle(100);
		// The collect button's description carries the total, count times unit value; one unit
		// worth 6 gives formatCurrency(6).
		GameDriver.tap(described(activity, R.string.accessibility_sales_button_collect, NumberFormatter.formatCurrency(count * item(id).getValue())));
	}

	/** Turns the music off as a player would: a looping track under Robolectric piles up playback events the longer it plays. */
	static void quiet(final ActivityFactory activity) {
		// The button toggles the music, so calling this a second time would turn it back on.
		GameDriver.tap(activity.findViewById(R.id.button_music));
	}

	private View view(final int id) {
		return mActivity.findViewById(id);
	}

	private void tap(final int id) {
		GameDriver.tap(view(id));
	}

	private String text(final int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private int background(final int id) {
		// Gives the drawable resource the background was made from, which tells button_green apart
		// from button_red.
		return shadowOf(view(id).getBackground()).getCreatedFromResId();
	}

	/**
	 * Every test here runs on tab 5, so open moves there right after launch.
	 */
	private void open(final int answer) {
		mGame = start(answer);
		mActivity = mGame.get();
		tab(mActivity, 5);
	}

	@Test
	public void soundsButtonStopsWhatPlaysAndSoundsPlayOnlyWhileOn() {
		open(R.id.modal_no);
		// The static lists still hold streams from launch and from earlier tests, so they are
		// cleared before counting.
		StreamSoundPool.sPlayed.clear();
		StreamSoundPool.sStopped.clear();
		assertEquals(R.drawable.button_green, background(R.id.button_sounds));

		// the button's touch sound plays, then turning sounds off stops that stream
		tap(R.id.button_sounds);
		// Turning sounds off must stop the stream that its own touch sound started, which is why
		// exactly one play is expected.
		assertFalse(SettingsManager.playSounds());
		assertEquals(R.drawable.button_red, background(R.id.button_sounds));
		assertEquals(1, StreamSoundPool.sPlayed.size());
		assertTrue(StreamSoundPool.sStopped.contains(StreamSoundPool.sPlayed.get(0)));
		tap(R.id.button_help);
		// With sounds off, a tap on help starts no new stream.
		assertEquals(1, StreamSoundPool.sPlayed.size());

		// A second view, item_settings_sounds, toggles the same setting.
		tap(R.id.item_settings_sounds);
		assertTrue(SettingsManager.playSounds());
		assertEquals(R.drawable.button_green, background(R.id.button_sounds));
		tap(R.id.button_help);
		// The two taps made while sounds were on add one stream each: 1 + 1 + 1 = 3.
		assertEquals(3, StreamSoundPool.sPlayed.size());
	}

	@Test
	public void musicButtonPausesAndResumesTheLoopThatFollowsTheIntro() {
		GameDriver.prepareDevice();
		final List<DataSource> tracks = new ArrayList<DataSource>();
		// Set before launch so it sees every track the music manager loads; each track gets a 1000
		// ms duration.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			tracks.add(source);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		mGame = GameDriver.launch();
		mActivity = mGame.get();
		tab(mActivity, 5);
		// Read through reflection, because the player is a private field of the music manager.
		final MediaPlayer player = ReflectionHelpers.getField(ActivityFactory.getMusicManager(), "mPlayer");
		assertEquals(DataSource.toDataSource("android.resource://com.ixvavik.factory/" + R.raw.music_intro), tracks.get(0));
		// Two sources after launch: the intro first, then the looping track that follows it.
		assertEquals(2, tracks.size());
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		assertEquals(R.drawable.button_green, background(R.id.button_music));

		tap(R.id.button_music);
		assertFalse(SettingsManager.playMusic());
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.button_red, background(R.id.button_music));

		tap(R.id.item_settings_music);
		// Resuming may take a few frames, so the test polls for up to 50 rounds of 20 ms.
		for (int i = 0; i < 50 && !player.isPlaying(); i++) {
			GameDriver.idle(20);
		}
		assertTrue(SettingsManager.playMusic());
		assertTrue(player.isPlaying());
		// Still two sources, so turning music back on resumed the same player and loaded no new
		// track.
		assertEquals(2, tracks.size());
		assertEquals(R.drawable.button_green, background(R.id.button_music));
	}

	private static int drawnPoints(final View graph) {
		// A 360 by 120 bitmap gives the graph a surface to draw on outside the window.
		final Canvas canvas = new Canvas(Bitmap.createBitmap(360, 120, Bitmap.Config.ARGB_8888));
		graph.draw(canvas);
		// Counts the points of the first path drawn on the canvas, which is where the graph's
		// samples end up.
		return shadowOf(shadowOf(canvas).getDrawnPath(0)).getPoints().size();
	}

	@Test
	public void graphsDrawTheirSamplesAndALongPressClearsOne() {
		open(R.id.modal_no);
		// Four seconds of game time gives each graph at least three samples.
		GameDriver.runGame(4000);
		final View balance = view(R.id.graph_balance);
		assertTrue(drawnPoints(balance) >= 3);
		assertTrue(drawnPoints(view(R.id.graph_build_steps)) >= 3);

		assertTrue(balance.performLongClick());
		// the graph drops a change that comes while it draws, so nothing is drawn until the loop took the clear
		GameDriver.settle();
		// After the clear, the balance graph keeps one point, while the build-steps graph keeps
		// all of its points.
		assertEquals(1, drawnPoints(balance));
		assertTrue(drawnPoints(view(R.id.graph_build_steps)) >= 3);
	}

	@Test
	public void statsFollowTheGame() {
		open(R.id.modal_no);
		quiet(mActivity);
		final Factory factory = ActivityFactory.getFactory();
		// A fresh device starts on game number 1.
		assertEquals(mActivity.getString(R.string.label_stat_game_number, 1), text(R.id.stat_game_number));
		// Three cardboard covers the three build steps of product 28.
		onLoop(() -> item(1).setCount(3));
		build(mActivity, 28, 3);
		sell(mActivity, 28, 1);
		tab(mActivity, 5);

		assertEquals(mActivity.getString(R.string.label_stat_items_build, 1), text(R.id.stat_items_built));
		assertEquals(mActivity.getString(R.string.label_stat_total_sales, NumberFormatter.formatCurrency(6)), text(R.id.stat_total_sales));
		// Total game time is in milliseconds, so integer division drops the fraction of a second.
		final long seconds = factory.getGameTimeTotal() / 1000;
		final String shown = text(R.id.stat_game_time);
		// The label refreshes once per second, so it may lag the clock by one; more than 10 s must
		// have passed for the check to mean anything.
		assertTrue(shown, seconds > 10 && (shown.equals(time(seconds)) || shown.equals(time(seconds - 1))));
	}

	private String time(final long seconds) {
		// Splits seconds into hours, minutes and seconds: 3725 gives 1, 2 and 5.
		return mActivity.getString(R.string.label_stat_game_time, seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	@Test
	public void aboutShowsVersionAndBuildDateAndThePublisherImageOpensItsLink() throws Exception {
		open(R.id.modal_no);
		// The build date shown is the modification time of classes.dex inside the installed APK.
		final ZipFile apk = new ZipFile(mActivity.getApplicationInfo().sourceDir);
		// The date is formatted as a short date and time in the default locale, the same form the
		// label is expected to use.
		final String built = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault())
				.format(new Date(apk.getEntry("classes.dex").getTime()));
		apk.close();
		assertEquals(mActivity.getString(R.string.label_about_version, "1.0", built), text(R.id.label_about_version));

		tap(R.id.image_about_ixvavik);
		final Intent link = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(mActivity.getString(R.string.publisher_games_store), link.getDataString());
		// The link must be a web address, with either the http or the https scheme.
		assertTrue(link.getData().getScheme().matches("https?"));
	}

	@Test
	public void ratingItemOpensTheStorePageAndShowsComplete() {
		open(R.id.modal_no);
		final View rating = view(R.id.game_rating_item);
		final TextView label = (TextView) rating.findViewById(R.id.item_text_build);
		// Before the player rates, the rating card reads like a product that can be built.
		assertEquals(mActivity.getString(R.string.label_build), label.getText().toString());

		GameDriver.tap(rating.findViewById(R.id.item_main_container));
		assertEquals("market://details?id=com.ixvavik.factory", shadowOf(mActivity).getNextStartedActivity().getDataString());
		assertTrue(SettingsManager.didRate());
		assertEquals(mActivity.getString(R.string.label_complete), label.getText().toString());
		// After rating, the count shows one in the zero-padded, three-digit form the cards use.
		assertEquals("001", ((TextView) rating.findViewById(R.id.item_text_count)).getText().toString());
	}

	@Test
	public void restartNeedsALongPressOnYesAndBringsBackTheNewGame() {
		open(R.id.modal_no);
		final Factory factory = ActivityFactory.getFactory();
		// Raises the balance, the stock of product 28 and the inventory so the restart has
		// something to undo.
		onLoop(() -> {
			factory.getManagerFinance().adjustBalance(50);
			item(28).setCount(5);
			factory.getManagerInventory().adjustAmount(item(28), 1);
		});
		order(28, 2);
		// A save file is written so the test can check that restarting deletes it.
		Save.createSave(mActivity, factory, "save.bin");
		tab(mActivity, 5);

		tap(R.id.button_restart);
		final View yes = mActivity.getSupportFragmentManager().findFragmentByTag("game_confirm").getView().findViewById(R.id.modal_yes);
		// A plain click on yes returns false and does nothing, so the pending order is still
		// there.
		assertFalse(yes.performClick());
		GameDriver.runGame(200);
		assertEquals(1, factory.getManagerSales().getOrders().size());

		assertTrue(yes.performLongClick());
		GameDriver.runGame(200);
		assertFalse(Save.isSaveFile(mActivity, "save.bin"));
		// The new game starts with a balance of 100, one unit of item 1 and nothing of item 28.
		assertEquals(100.0, factory.getManagerFinance().getAccountBalance(), 0.001);
		assertEquals(1, item(1).getCount());
		assertEquals(0, item(28).getCount());
		assertEquals(0, factory.getManagerSales().getOrders().size());
		assertEquals(0, factory.getManagerInventory().getOrder().getTotalCount());
		assertEquals(2, SettingsManager.getGameNumber());
		assertEquals(mActivity.getString(R.string.label_stat_game_number, 2), text(R.id.stat_game_number));
		// The restart also takes the pager back to the first tab.
		assertEquals(0, ((ViewPager) view(R.id.pager)).getCurrentItem());
	}

	@Test
	public void numberFormatterFormatsCurrencyAndShortTimes() {
		// The format strings are loaded before the locale is set, because formatting needs both.
		NumberFormatter.getFormatStrings(RuntimeEnvironment.getApplication());
		NumberFormatter.setLocale(Locale.US);
		// Rounds to cents: 1234.567 becomes $1,234.57.
		assertEquals("$1,234.57", NumberFormatter.formatCurrency(1234.567));
		assertEquals("-$5.00", NumberFormatter.formatCurrency(-5));
		// a tiny negative amount shows as zero, not as a negative zero
		assertEquals("$0.00", NumberFormatter.formatCurrency(-0.004));

		assertEquals("59s", NumberFormatter.formatTime(59.4));
		// 59.5 rounds up to 60 s, which is shown as 1m; 179 s is 2m 59s, shown as 2m because
		// minutes are truncated.
		assertEquals("1m", NumberFormatter.formatTime(59.5));
		assertEquals("2m", NumberFormatter.formatTime(179));
		// The locale is static state, so it is put back for the tests that run later.
		NumberFormatter.setLocale(Locale.getDefault());
	}
}
