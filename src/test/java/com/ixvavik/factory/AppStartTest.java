/*
 * Launches the game through the splash and checks the first screen. The tab strip holds one title
 * per page_names entry, in order, and the balance shows 100 in the game's currency format.
 */
package com.ixvavik.factory;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void splashStartsTheGameWithSixTabsAndTheStartingBalance() {
		GameDriver.prepareDevice();
		final ActivityController<ActivityFactory> game = GameDriver.launch();
		final ActivityFactory activity = game.get();

		final String[] pages = activity.getResources().getStringArray(R.array.page_names);
		// The strip is the sliding layout's first child, and its children are the tabs.
		final ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
		// The count is fixed at 6, so a changed page_names array fails here instead of passing the
		// loop.
		assertEquals(6, strip.getChildCount());
		for (int i = 0; i < pages.length; i++) {
			assertEquals(pages[i], ((TextView) strip.getChildAt(i)).getText().toString());
		}
		assertEquals(NumberFormatter.formatCurrency(100), ((TextView) activity.findViewById(R.id.text_balance)).getText().toString());
		game.pause().stop().destroy();
	}
}
