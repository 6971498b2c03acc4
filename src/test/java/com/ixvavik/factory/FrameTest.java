/*
 * Exercises the frame around the pages through the real activity. It checks page switching from
 * the strip, the title and settings, toggling a tab's help, the tutorial prompt's two answers and
 * what each unlocks, and Back closing help before it asks to quit. Prompts and help are found as
 * fragments by tag, such as help_tutorial_prompt, tab_help_N and quit_prompt, and answered by
 * tapping their modal buttons.
 */
package com.ixvavik.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvavik.factory.items.Item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** The frame around the tabs: the tab strip, the header's buttons, help, the tutorial prompt and Back. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

	/**
	 * This field, mActivity and mPager are set fresh for each test in start, and the game is
	 * destroyed in stop.
	 */
	private ActivityController<ActivityFactory> mGame;
	private ActivityFactory mActivity;
	private ViewPager mPager;

	@Before
	public void start() {
		// frames come with the clock, so a running fade does not carry the game past what a test waits for
		ShadowChoreographer.setPaused(true);
		GameDriver.prepareDevice();
		mGame = GameDriver.launch();
		mActivity = mGame.get();
		mPager = (ViewPager) mActivity.findViewById(R.id.pager);
	}

	@After
	public void stop() {
		mGame.pause().stop().destroy();
	}

	@Test
	public void tabStripHeaderTitleAndSettingsPickThePage() {
		answerPrompt("help_tutorial_prompt", R.id.modal_no);
		final ViewGroup strip = (ViewGroup) ((ViewGroup) mActivity.findViewById(R.id.sliding_tabs)).getChildAt(0);

		// The strip's child index equals the page index, so tapping child 2 selects page 2.
		GameDriver.tap(strip.getChildAt(2));
		assertEquals(2, mPager.getCurrentItem());
		assertTrue(strip.getChildAt(2).isSelected());

		// A pager change made from code must also update the strip through its page listener and
		// clear the old selection.
		mPager.setCurrentItem(4);
		GameDriver.idle(50);
		assertTrue(strip.getChildAt(4).isSelected());
		assertFalse(strip.getChildAt(2).isSelected());

		// The header title leads to the supply page and settings leads to the settings page,
		// whatever page is showing.
		GameDriver.tap(mActivity.findViewById(R.id.image_title));
		assertEquals(ActivityFactory.TAB_INDEX_SUPPLY, mPager.getCurrentItem());
		GameDriver.tap(mActivity.findViewById(R.id.button_settings));
		assertEquals(ActivityFactory.TAB_INDEX_SETTINGS, mPager.getCurrentItem());
		assertTrue(strip.getChildAt(ActivityFactory.TAB_INDEX_SETTINGS).isSelected());
	}

	@Test
	public void helpButtonShowsAndHidesTheCurrentTabsHelp() {
		answerPrompt("help_tutorial_prompt", R.id.modal_no);
		final View help = mActivity.findViewById(R.id.button_help);

		// On the first page, help shows as the tab_help_0 fragment, and a second tap hides it
		// again.
		GameDriver.tap(help);
		assertHelp(0, R.string.help_title_purchasing, R.string.help_text_purchasing);
		GameDriver.tap(help);
		assertFalse(mActivity.getCurrentTab().isHelpShown());

		mPager.setCurrentItem(ActivityFactory.TAB_INDEX_MANUFACTURING);
		GameDriver.idle(50);
		GameDriver.tap(help);
		assertHelp(1, R.string.help_title_manufacturing, R.string.help_text_manufacturing);
		// Acknowledging the help modal hides help just as the button does.
		answerPrompt("tab_help_1", R.id.modal_acknowledge);
		assertFalse(mActivity.getCurrentTab().isHelpShown());
	}

	@Test
	public void tutorialYesShowsEachTabsTutorial() {
		// Yes marks the prompt as answered but leaves the tutorial incomplete, so each page's
		// tutorial stays due.
		answerPrompt("help_tutorial_prompt", R.id.modal_yes);
		assertTrue(SettingsManager.isTutorialPrompted());
		assertFalse(SettingsManager.isTutorialComplete());

		final int[] titles = { R.string.help_title_tutorial_1, R.string.help_title_tutorial_2, R.string.help_title_tutorial_3,
				R.string.help_title_tutorial_4, R.string.help_title_automation, R.string.help_title_game };
		// One tutorial per page index from 0 to 5. Pages 4 and 5 use the automation and game help
		// titles.
		for (int i = 0; i < titles.length; i++) {
			assertTrue(SettingsManager.shouldShowTutorial(i));
			assertTrue(shown("tab_help_" + i));
			assertEquals(mActivity.getString(titles[i]), modalText("tab_help_" + i, R.id.modal_title));
		}
	}

	@Test
	public void tutorialNoUnlocksSuppliesAndTierOneWithOneAnnouncementPerType() {
		answerPrompt("help_tutorial_prompt", R.id.modal_no);
		assertTrue(SettingsManager.isTutorialComplete());
		for (Item item : ActivityFactory.getFactory().getManagerItems().getItems()) {
			// Only items of type up to TYPE_PRODUCT_T1 are unlocked, and the item name labels any
			// failure.
			assertEquals(item.getName(), item.getType() <= Item.TYPE_PRODUCT_T1, item.isUnlocked());
		}

		// the two bulk announcements, one after the other in the one callout, then nothing more
		final View announce = mActivity.findViewById(R.id.unlock_announce);
		final List<String> shown = new ArrayList<String>();
		// Records each distinct text the callout shows while it is visible, and stops once
		// something was shown and the callout hid again.
		waitFor(() -> {
			final String now = text(announce, R.id.unlock_item_name) + ": " + text(announce, R.id.unlock_item_type);
			// A text is added only when it differs from the last one, so one announcement seen
			// over many polls counts once.
			if (announce.getVisibility() == View.VISIBLE && (shown.isEmpty() || !now.equals(shown.get(shown.size() - 1)))) {
				shown.add(now);
			}
			return !shown.isEmpty() && announce.getVisibility() != View.VISIBLE;
		});
		final String[] types = mActivity.getResources().getStringArray(R.array.label_item_types);
		final String bulk = mActivity.getString(R.string.label_unlock_bulk) + ": ";
		// Exactly two announcements, one for each of the first two entries of label_item_types, in
		// that order.
		assertEquals(Arrays.asList(bulk + types[0], bulk + types[1]), shown);
		// Three more seconds show that no further announcement follows.
		GameDriver.runGame(3000);
		assertEquals(View.INVISIBLE, announce.getVisibility());
	}

	@Test
	public void backClosesHelpFirstThenAsksBeforeQuitting() {
		answerPrompt("help_tutorial_prompt", R.id.modal_no);
		GameDriver.tap(mActivity.findViewById(R.id.button_help));

		// The first Back only closes help and raises no quit prompt.
		back();
		assertFalse(mActivity.getCurrentTab().isHelpShown());
		assertFalse(shown("quit_prompt"));

		back();
		assertEquals(mActivity.getString(R.string.confirm_title_quit), modalText("quit_prompt", R.id.modal_title));
		// Answering no removes the prompt and leaves the activity running.
		answerPrompt("quit_prompt", R.id.modal_no);
		assertFalse(shown("quit_prompt"));
		assertFalse(mActivity.isFinishing());

		back();
		answerPrompt("quit_prompt", R.id.modal_yes);
		assertTrue(mActivity.isFinishing());
	}

	/** Lets the game run until the condition holds, at most 10 s of game time. */
	static void waitFor(final BooleanSupplier condition) {
		// The condition is checked before each step, so one already true returns without advancing
		// time.
		for (int t = 0; !condition.getAsBoolean(); t += 50) {
			assertTrue("waited too long", t < 10000);
			GameDriver.idle(50);
		}
	}

	private void back() {
		mActivity.onBackPressed();
		GameDriver.idle(50);
	}

	private Fragment fragment(final String tag) {
		return mActivity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private boolean shown(final String tag) {
		// A fragment found by tag must also be added to count as shown.
		return fragment(tag) != null && fragment(tag).isAdded();
	}

	private void answerPrompt(final String tag, final int button) {
		assertNotNull(tag, fragment(tag));
		GameDriver.tap(fragment(tag).getView().findViewById(button));
		// Half a second of game time lets the answer's effects run before the test checks them.
		GameDriver.runGame(500);
	}

	private String modalText(final String tag, final int id) {
		assertNotNull(tag, fragment(tag));
		return text(fragment(tag).getView(), id);
	}

	private static String text(final View parent, final int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void assertHelp(final int tab, final int title, final int text) {
		assertTrue(mActivity.getCurrentTab().isHelpShown());
		assertEquals(mActivity.getString(title), modalText("tab_help_" + tab, R.id.modal_title));
		// The help text is HTML, so the expected value is its rendered plain text.
		assertEquals(Html.fromHtml(mActivity.getString(text)).toString(), modalText("tab_help_" + tab, R.id.modal_text));
	}
}
