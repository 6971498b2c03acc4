/*
 * Starts a TokenServer on port 8765, launches the game as a player's device would, and runs it for
 * five seconds of game time. It then steps through every page of the pager, lets each page run for
 * one second, draws the window into a bitmap and saves it as a PNG. The qualifiers fix a 360 by
 * 640 dp screen at xhdpi, and native graphics mode draws real pixels, so the images match that
 * screen. The server is stopped in finally even when a step throws.
 */
package com.ixvavik.factory;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ixvavik.stubs.TokenServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the game as a player's device would, under Robolectric, and writes a screenshot
 * of each tab to target/screens/. `mvn test` skips it; `mvn test -Dtest=Launch` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

	@Test
	public void start() throws Exception {
		// The server runs for the whole launch and is stopped in the finally block below.
		final TokenServer tokens = new TokenServer(8765);
		tokens.start();
		try {
			GameDriver.prepareDevice();
			final ActivityController<ActivityFactory> game = GameDriver.launch();
			GameDriver.runGame(5000);
			final File dir = new File("target/screens");
			// mkdirs does nothing when the folder already exists, so repeated runs overwrite the
			// same files.
			dir.mkdirs();
			final ViewPager pager = (ViewPager) game.get().findViewById(R.id.pager);
			for (int tab = 0; tab < pager.getAdapter().getCount(); tab++) {
				// No smooth scroll, so the page changes at once and the screenshot shows no
				// half-scrolled page.
				pager.setCurrentItem(tab, false);
				GameDriver.runGame(1000);
				final View root = game.get().getWindow().getDecorView();
				// The bitmap takes the decor view's laid-out size, which at these qualifiers is
				// the whole screen.
				final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(bitmap));
				// try-with-resources closes the file even if compress throws.
				try (FileOutputStream out = new FileOutputStream(new File(dir, "tab" + tab + ".png"))) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			}
			// The activity is destroyed inside try, so its game loop has stopped before the server
			// goes down.
			game.pause().stop().destroy();
		} finally {
			tokens.stop();
		}
	}
}
