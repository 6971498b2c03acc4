/*
 * Splash screen that loads sounds and any saved game state on a background thread, then opens
 * ActivityFactory after a short delay. mLaunchState is shared between the loader, the delayed
 * launch and the lifecycle callbacks. onResume uses it to close a splash that has already handed
 * off. onDestroy uses it to decide whether the sounds loaded here should be released.
 */
package com.ixvavik.factory;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.ixvavik.saveable.Save;

public class ActivitySplash extends Activity {

	/**
	 * Goes from INIT to TRIGGERED once loading is done and the launch is posted, then to LAUNCHED
	 * when ActivityFactory has been started.
	 */
	private LaunchState mLaunchState = LaunchState.INIT;

	private enum LaunchState{INIT, TRIGGERED, LAUNCHED}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(
			final Bundle savedInstanceState) {

		super.onCreate(
				savedInstanceState);
		ELog.v("ActivitySplash.onCreate");

		// Preferences are handed to SettingsManager before the loader thread starts.
		SettingsManager.setPreferences(
				PreferenceManager.getDefaultSharedPreferences(this));

		setContentView(
				R.layout.activity_splash);

		// The Handler is created on the UI thread, so the launch runnable runs on the UI thread
		// even though the worker thread posts it.
		final Handler handler = new Handler();
		// The launch is posted only after sound loading and the save restore return, so the
		// factory never opens before both are done.
		new Thread(new Runnable(){
			public void run()
			{
				SoundManager.initSounds(ActivitySplash.this);
				SoundManager.loadSounds();

				// With no state file nothing is restored and the launch goes ahead anyway.
				if(Save.isSaveFile(ActivitySplash.this, Save.STATE_FILE))
				{
					Save.loadReadySave(ActivitySplash.this, Save.STATE_FILE);
				}

				mLaunchState = LaunchState.TRIGGERED;
				handler.postDelayed(new Runnable(){
					public void run()
					{
						// If the splash is already finishing, for example because the user backed
						// out during loading, no activity is started.
						if (!isFinishing())
						{
							// start 'er up!
							ELog.v("ActivitySplash.startActivity");
							mLaunchState = LaunchState.LAUNCHED;

							final Intent intent = new Intent(ActivitySplash.this, ActivityFactory.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							// Finishing removes the splash from the back stack.
							finish();
						}
					}
				}, 500);
			}
		}).start();

	}

	@Override
	protected void onResume() {

		super.onResume();
		ELog.v("ActivitySplash.onResume");
		// Returning to a splash that has already launched the factory closes it straight away.
		if(mLaunchState == LaunchState.LAUNCHED)
			finish();

	}

	@Override
	protected void onPause() {

		super.onPause();
		ELog.v("ActivitySplash.onPause");

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		ELog.v("ActivitySplash.onDestroy");
		// Sounds are released only when the hand-off never happened; after a launch they stay
		// loaded.
		if(mLaunchState != LaunchState.LAUNCHED)
			SoundManager.cleanup();

	}

}
