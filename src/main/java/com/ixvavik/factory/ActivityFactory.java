package com.ixvavik.factory;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.ixvavik.factory.core.ErrorCode;
import com.ixvavik.factory.core.Factory;
import com.ixvavik.factory.core.ManagerFinance;
import com.ixvavik.factory.core.ManagerManufacturing;
import com.ixvavik.factory.events.Event;
import com.ixvavik.factory.events.EventApplyIAP;
import com.ixvavik.factory.events.EventBusExecuter;
import com.ixvavik.factory.events.EventBusUtils;
import com.ixvavik.factory.items.Item;
import com.ixvavik.factory.items.Subscribable;
import com.ixvavik.factory.items.Subscriber;
import com.ixvavik.factory.items.SubscriptonUtil;
import com.ixvavik.factory.widgets.AsyncSetImage;
import com.ixvavik.factory.widgets.SlidingTabLayout;
import com.ixvavik.factory.widgets.SmartTextView;
import com.ixvavik.factory.widgets.UnlockAnnouncement;
import com.ixvavik.factory.widgets.UtilUI;
import com.ixvavik.saveable.Save;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.example.games.basegameutils.BaseGameActivity;

import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ActivityFactory extends BaseGameActivity implements EventBusExecuter
{
	// indexes of the tabs in the view pager
	public static final int TAB_INDEX_SUPPLY        = 0;
	public static final int TAB_INDEX_MANUFACTURING = 1;
	public static final int TAB_INDEX_INVENTORY     = 2;
	public static final int TAB_INDEX_SALES         = 3;
	public static final int TAB_INDEX_AUTOMATION    = 4;
	public static final int TAB_INDEX_SETTINGS      = 5;

	public static final String ANALYTICS_CATEGORY_MISC = "MISC";
	public static final String ANALYTICS_CATEGORY_SUPPLIES = "SUPPLIES";
	public static final String ANALYTICS_CATEGORY_ITEMS = "ITEMS";
	public static final String ANALYTICS_CATEGORY_HELP = "HELP";
	public static final String ANALYTICS_CATEGORY_BAILOUT = "BAILOUT";
	public static final String ANALYTICS_CATEGORY_IAP = "IAP";
	public static final String ANALYTICS_CATEGORY_LIFECYCLE = "LIFECYCLE";

	public static final String SEPARATOR_CHARACTER = "\u2022";
	/**
	 * Zero-pads to at least three digits, e.g. 7 becomes "007".
	 */
	public static final String FORMAT_BASIC_NUMBER = "%03d";

	private Factory mFactory; //!< The Factory.
	private FactoryPagerAdapter mPagerAdapter; //!< Pager manager for tab fragments.
	private SlidingTabLayout mTabs; //!< The tabs handler.
	private MusicManager mMusicManager; //!< The music manager.
	private TabFragment[] mFragments; //!< Array of the tab fragments.
	private FragmentModal mQuitModal; //!< The quit prompt modal fragment.
	private FragmentModal mTutorialPromptModal; //!< The tutorial prompt mod fragment.
	private ConcurrentLinkedQueue<Announce> mUnlockAnnounce; //!< Queue of the announced unlocks.
	private UnlockAnnouncement mUnlockAnnounceView; //!< The actual visual annoucnement box.
	private ViewPager mViewPager; //!< The ViewPager tab container.
	private IAPHandler mIAP; //!< The in-app billing handler.
	private GameServicesHandler mGameServices; //!< The Google Play Games Services handler.
	private EventBusUtils.EventBusRunnable mEventBusRunnable; //!< Runnable for executing events.

	public static GoogleAnalytics sAnalytics;
	public static Tracker sTracker;
	private static final String ANALYTICS_ID = "UA-00000000-0";

	private static ActivityFactory sActivity; //!< The static activity.
	private static Context sApplicationContext; //!< The static application context.

	/**
	 * Gets the Factory.
	 * @return
	 */
	public static Factory getFactory()
	{
		return sActivity.mFactory;
	}

	/**
	 * Gets the MusicManager.
	 * @return
	 */
	public static MusicManager getMusicManager()
	{
		return sActivity.mMusicManager;
	}

	/**
	 * Gets the ActivityFactory.
	 * @return
	 */
	public static ActivityFactory getActivity()
	{
		return sActivity;
	}

	/**
	 * Gets the analytics tracker.
	 */
	public static Tracker getTracker()
	{
		return sTracker;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ELog.v("ActivityFactory.onCreate");

		sAnalytics = GoogleAnalytics.getInstance(this);
		// Hits are batched and dispatched at most every 1800 seconds (30 minutes).
		sAnalytics.setLocalDispatchPeriod(1800);
		sAnalytics.setDryRun(false);
		sTracker = sAnalytics.newTracker(ANALYTICS_ID);
		sTracker.enableExceptionReporting(false);
		sTracker.enableAdvertisingIdCollection(true);
		sTracker.enableAutoActivityTracking(true);
		sTracker.setScreenName("main_screen");

		// set up preferences and sounds
		SettingsManager.setPreferences(PreferenceManager.getDefaultSharedPreferences(this));
		SoundManager.initSounds(this);
		SoundManager.loadSounds();
		mMusicManager = new MusicManager(this);

		NumberFormatter.setLocale(Locale.getDefault());
		NumberFormatter.getFormatStrings(this);

		initIAP();
		initGameServices();

		sApplicationContext = getApplicationContext();
		// Assigned only after the IAP and game services handlers exist but before initAll, so the
		// static getters resolve to this instance while the factory, views and saves are built.
		// Before this line getFactory and getMusicManager dereference null.
		sActivity = this;
		initAll();
	}

	private void initIAP()
	{
		mIAP = new IAPHandler(this);
		mIAP.addListener(new IAPHandler.IAPListener()
		{
			@Override
			public boolean onServiceResult(IAPHandler.Result result)
			{
				if (result == IAPHandler.Result.SUCCESS)
				{
					// start checking for owned items
					mIAP.checkForPurchasesAsync();
				}

				return false;
			}

			@Override
			public boolean onPurchaseResult(String sku, String orderId, String payload, IAPHandler.Result result)
			{
				if (result == IAPHandler.Result.SUCCESS)
				{
					// purchase was successful
					ActivityFactory.getTracker().send(new HitBuilders.EventBuilder()
						.setCategory(ANALYTICS_CATEGORY_IAP)
						.setAction(sku)
						.setLabel("purchase")
						.build());

					// consume to allow future purchases
					mIAP.consumePurchaseAsync(sku, orderId, payload);
				}

				return false;
			}

			@Override
			public boolean onListResult(String[] skus, String[] orderIds, String[] payloads, IAPHandler.Result result)
			{
				if (result == IAPHandler.Result.SUCCESS)
				{
					// for each item we've previously bought
					for (int i = 0; i < skus.length; i++)
					{
						ActivityFactory.getTracker().send(new HitBuilders.EventBuilder()
							.setCategory(ANALYTICS_CATEGORY_IAP)
							.setAction(skus[i])
							.setLabel("from_list")
							.build());

						// consume to allow future purchases
						mIAP.consumePurchaseAsync(skus[i], orderIds[i], payloads[i]);
					}
				}

				return false;
			}

			@Override
			public boolean onConsumeResult(String sku, String orderId, String payload, IAPHandler.Result result)
			{
				// Consume results without a SKU are neither reported nor applied.
				if (sku != null && result == IAPHandler.Result.SUCCESS)
				{
					ActivityFactory.getTracker().send(new HitBuilders.EventBuilder()
						.setCategory(ANALYTICS_CATEGORY_IAP)
						.setAction(sku)
						.setLabel("consume")
						.build());

					// apply the consumed item to the game
					mFactory.postEvent(new EventApplyIAP(sku, orderId));
				}

				return false;
			}
		});

		mIAP.onCreate();
	}

	private void initGameServices()
	{
		mGameServices = new GameServicesHandler(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
		// send the response to appropriate handler
		if (mIAP.onActivityResult(requestCode, responseCode, intent))
			return;
		if (mGameServices.onActivityResult(requestCode, responseCode, intent))
			return;

		// default case
		super.onActivityResult(requestCode, responseCode, intent);
	}

	private void initAll()
	{
		mEventBusRunnable = new EventBusUtils.EventBusRunnable();
		mUnlockAnnounce = new ConcurrentLinkedQueue<Announce>();
		mFactory = new Factory(this);
		mFactory.onCreate(this, SettingsManager.getGameNumber());

		// create get main view and all items
		setContentView(R.layout.activity_factory);
		hookActivityViews();

		// create the pager adapter
		mPagerAdapter = new FactoryPagerAdapter(getSupportFragmentManager());
		// Sized from page_names. Entries stay null until the pager instantiates that page.
		mFragments = new TabFragment[mPagerAdapter.getCount()];

		// find view containers
		mUnlockAnnounceView = (UnlockAnnouncement) findViewById(R.id.unlock_announce);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mPagerAdapter);
		// A limit of 10 keeps up to 11 pages alive, more than the six TAB_INDEX_ values, so every
		// tab is instantiated and mFragments fills completely. getCurrentTab and onBackPressed
		// rely on the current entry not being null.
		mViewPager.setOffscreenPageLimit(10);
		mViewPager.setPageTransformer(true, new ViewPager.PageTransformer()
		{
			@Override
			public void transformPage(View view, float position)
			{
				// Note that the calculation we use here ensures that the previous
				// and next pages get in our out at the appropriate time.
				if (position < -1 || position > 1)
				{
					// The page is not visible
					view.setAlpha(0);
				}
				else if (position <= 1.0f)
				{
					// The page is (partially) visible
					float scale = 1.0f - Math.abs(position);
					// Alpha and scale fall off linearly from the centre. Example: position 0.25
					// gives alpha 0.75 and scale 0.75.
					view.setAlpha(scale);
					// Keeps the scale from reaching zero for a page exactly at the edge.
					scale = (scale < 0.01 ? 0.01f : scale);
					view.setScaleX(scale);
					view.setScaleY(scale);
				}
			}
		});
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int state)
			{
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
				// Reported as "tab_" plus the page index, e.g. "tab_2" for inventory.
				sTracker.setScreenName("tab_" + position);
			}
		});

		// grab the tabs layout
		mTabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		mTabs.setViewPager(mViewPager);

		// report first launch, then create the default save
		if (!Save.isSaveFile(this, Save.NEW_GAME_FILE))
		{
			sTracker.send(new HitBuilders.EventBuilder()
				.setCategory(ANALYTICS_CATEGORY_LIFECYCLE)
				.setAction("LAUNCH")
				.setLabel("new")
				.build());
		}
		Save.createSave(this, mFactory, Save.NEW_GAME_FILE);

		// restore from saved files
		try
		{
			sTracker.send(new HitBuilders.EventBuilder()
				.setCategory(ANALYTICS_CATEGORY_LIFECYCLE)
				.setAction("LAUNCH")
				.setLabel("restore")
				.build());

			// A ready save takes precedence over save.bin and is cleared once applied or failed, so
			// it is used for at most one launch.
			if (Save.hasReadySave())
			{
				ELog.v("Save.restoreReadySave");
				Save.restoreReadySave(mFactory);

				// clear the ready save now that it's been used
				Save.clearReadySave();
			}
			else if (Save.isSaveFile(this, Save.STATE_FILE))
			{
				ELog.v("Save.restoreSave");
				Save.restoreSave(this, mFactory, Save.STATE_FILE);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();

			sTracker.send(new HitBuilders.EventBuilder()
				.setCategory(ANALYTICS_CATEGORY_LIFECYCLE)
				.setAction("LAUNCH")
				.setLabel("bad_save")
				.build());

			// display the error
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final String message = getResources().getString(R.string.error_save, e.getMessage());
			builder.setMessage(message);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.create().show();

			// delete the corrupted save
			Save.deleteSaveFile(this, Save.STATE_FILE);
			Save.clearReadySave();
		}
	}

	private void hookActivityViews()
	{
		// add the subscriber to listen for balance changes
		final SmartTextView balanceView = (SmartTextView) findViewById(R.id.text_balance);
		final Subscriber balanceSubscriber = new Subscriber()
		{
			double mPreviousBalance = -1;
			ObjectAnimator mColorAnim = null;

			@Override
			public void onError(Subscribable item, ErrorCode report)
			{
			}

			@Override
			public void onChange(Subscribable item, String property)
			{
				ManagerFinance fin = (ManagerFinance)item;

				if(property.equals(ManagerFinance.SUBSCRIBER_KEY_BALANCE_DISPLAY))
				{
					balanceView.setTextIfNeeded(NumberFormatter.formatCurrency(fin.getAccountBalanceDisplay()));
					AccessibilityHelper.setDescription(balanceView, R.string.accessibility_balance, NumberFormatter.formatCurrency(fin.getAccountBalanceDisplay()));

					// determine if we should be animated
					if(mPreviousBalance != fin.getAccountBalance())
					{
						final int colorFireSale = ActivityFactory.this.getResources().getColor(R.color.text_balance_low);
						final int colorDefault = ActivityFactory.this.getResources().getColor(R.color.text_default);
						final int colorIncrease = ActivityFactory.this.getResources().getColor(R.color.green);
						final int colorDecrease = ActivityFactory.this.getResources().getColor(R.color.red);

						// determine text color
						int color;
						if(fin.isFireSale())
							color = colorFireSale;
						else
							color = colorDefault;

						// determine decrease/increase color
						int diffColor;
						if (mPreviousBalance < fin.getAccountBalance())
							diffColor = colorIncrease;
						else
							diffColor = colorDecrease;

						// set up the animation
						if(mColorAnim != null) mColorAnim.cancel();
						mColorAnim = ObjectAnimator.ofInt(balanceView, "textColor", diffColor, color);
						mColorAnim.setDuration(UtilUI.VALUE_CHANGE_ANIMATION_TIME_MS);
						// Without ArgbEvaluator the packed colour ints would be interpolated as
						// plain numbers, giving colours between neither endpoint.
						mColorAnim.setEvaluator(new ArgbEvaluator());
						mColorAnim.start();
					}

					mPreviousBalance = fin.getAccountBalance();
				}
			}

			@Override
			public boolean shouldExecuteOnUI()
			{
				return true;
			}
		};
		mFactory.postEvent(SubscriptonUtil.acquireEventSubscriber().set(mFactory.getManagerFinance(), balanceSubscriber, Subscriber.EventType.ADD));
		mFactory.postEventUI(SubscriptonUtil.acquireEventSubscriber().set(mFactory.getManagerFinance(), balanceSubscriber, Subscriber.EventType.CHANGE, ManagerFinance.SUBSCRIBER_KEY_BALANCE_DISPLAY));

		// subscribe to unlocks
		final Subscriber unlockSubscriber = new Subscriber()
		{
			@Override
			public boolean shouldExecuteOnUI()
			{
				return true;
			}

			@Override
			public void onError(Subscribable item, ErrorCode report){}

			@Override
			public void onChange(Subscribable item, String property)
			{
				// Other properties, and a null property, are ignored.
				if(property != null && property.equals(ManagerManufacturing.SUBSCRIBER_KEY_NEW_UNLOCK))
				{
					Announce announce = (Announce)item;

					// The same announcement isn't queued twice while it waits. Once polled it can
					// be queued again.
					if(!mUnlockAnnounce.contains(announce))
					{
						mUnlockAnnounce.add(announce);
						checkForAndAnnounceUnlock();
					}
				}
			}
		};
		mFactory.postEvent(SubscriptonUtil.acquireEventSubscriber().set(mFactory.getManagerManufacturing(), unlockSubscriber, Subscriber.EventType.ADD));

		// set action for the title's image
		findViewById(R.id.image_title).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				mViewPager.setCurrentItem(TAB_INDEX_SUPPLY);

				ActivityFactory.getTracker().send(new HitBuilders.EventBuilder()
					.setCategory(ANALYTICS_CATEGORY_MISC)
					.setAction("nav-direct")
					.setLabel("header-title")
					.build());
			}
		});

		// set the action to toggle the help view
		findViewById(R.id.button_help).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// play the sound
				if(SettingsManager.playSounds())
					SoundManager.playSound(SoundManager.SOUND_UI_TOUCH);

				// toggle the help view
				toggleCurrentHelp();
			}
		});

		// switch to settings view
		findViewById(R.id.button_settings).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				mViewPager.setCurrentItem(TAB_INDEX_SETTINGS);

				ActivityFactory.getTracker().send(new HitBuilders.EventBuilder()
					.setCategory(ANALYTICS_CATEGORY_MISC)
					.setAction("nav-direct")
					.setLabel("header-settings")
					.build());
			}
		});
	}

	/**
	 * Checks if there is an item that needs to be announced and displays it if the announce window is available.
	 */
	public void checkForAndAnnounceUnlock()
	{
		// check for unlocks to display
		if(mUnlockAnnounceView.getVisibility() != View.VISIBLE && mUnlockAnnounce.size() != 0)
		{
			// grab the unlocked item
			Announce announce = mUnlockAnnounce.poll();
			mUnlockAnnounceView.announceUnlock(announce);
		}
	}

	/**
	 * Gets the IAPHandler.
	 * @return
	 */
	public IAPHandler getIAP()
	{
		return mIAP;
	}

	/**
	 * Gets the GameServicesHandler.
	 * @return
	 */
	public GameServicesHandler getGameServices()
	{
		return mGameServices;
	}

	/**
	 * Toggles the visibility of the help view.
	 * */
	private void toggleCurrentHelp()
	{
		TabFragment tab = getCurrentTab();

		if(tab.isHelpShown())
		{
			tab.hideHelp();
		}
		else
		{
			tab.showHelp();
			sTracker.send(new HitBuilders.EventBuilder()
				.setCategory(ANALYTICS_CATEGORY_HELP)
				.setAction("show")
				.setLabel("tab-" + tab.getTabIndex())
				.build());
		}
	}

	/**
	 * Gets the current tab fragment
	 */
	public TabFragment getCurrentTab()
	{
		return mFragments[mViewPager.getCurrentItem()];
	}

	@Override
	public void onBackPressed()
	{
		// A tab returns true when it handled the back press itself.
		boolean shouldBack = !getCurrentTab().onBackPressed();

		// play the sound
		if (!shouldBack)
		{
			if(SettingsManager.playSounds())
				SoundManager.playSound(SoundManager.SOUND_UI_TOUCH);
			return;
		}

		// show prompt if one doesn't already exist
		if(mQuitModal == null)
		{
			confirmQuit();
		}
		else // confirmed!
		{
			if(shouldBack) super.onBackPressed();
		}
	}

	/**
	 * Displays the quit modal
	 */
	private void confirmQuit()
	{
		mQuitModal = new FragmentModal(this.getString(R.string.confirm_title_quit), this.getString(R.string.confirm_text_quit), FragmentModal.Mode.CONFIRM);
		addQuitPromptListeners();

		// display modal
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.activity_main, mQuitModal, "quit_prompt");
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();

		// play the sound
		if(SettingsManager.playSounds())
			SoundManager.playSound(SoundManager.SOUND_UI_TOUCH);
	}

	/**
	 * Adds listeners to the quit modal
	 */
	private void addQuitPromptListeners()
	{
		mQuitModal.setPositiveListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// play the sound
				if(SettingsManager.playSounds())
					SoundManager.playSound(SoundManager.SOUND_UI_TOUCH);

				ActivityFactory.getActivity().finish();
			}
		}, false);
		mQuitModal.setNegativeListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// play the sound
				if(SettingsManager.playSounds())
					SoundManager.playSound(SoundManager.SOUND_UI_TOUCH);

				// dismiss the confirm dialog
				mQuitModal.dismiss();
				mQuitModal = null;
			}
		});
	}

	/**
	 * Gets the tutorial prompt modal.
	 * @return
	 */
	public FragmentModal getPromptTutorial()
	{
		return mTutorialPromptModal;
	}

	/**
	 * Prompts the user to see if they want to display the help tutorial.
	 */
	private void promptTutorial()
	{
		if (mTutorialPromptModal == null)
		{
			mTutorialPromptModal = new FragmentModal(this.getString(R.string.help_title_tutorial), this.getString(R.string.help_text_tutorial), FragmentModal.Mode.CONFIRM_INITIAL);
		}
		addTutorialPromptListeners();

		// Prevents adding the same fragment twice when the prompt is already attached. Listeners
		// are reattached either way.
		if(!mTutorialPromptModal.isAdded())
		{
			// display modal
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.activity_main, mTutorialPromptModal, "help_tutorial_prompt");
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction.commit();
		}
	}

	/**
	 * Adds listeners to the tutorial prompt modal.
	 */
	private void addTutorialPromptListeners()
	{
		mTutorialPromptModal.setNegativeListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// play the sound
				if(SettingsManager.playSounds())
					SoundManager.playSound(SoundManager.SOUND_UI_TOUCH);

				ActivityFactory.getTracker().send(new HitBuilders.EventBuilder()
					.setCategory(ANALYTICS_CATEGORY_HELP)
					.setAction("tutorial")
					.setLabel("no")
					.build());

				// dismiss the confirm dialog
				mTutorialPromptModal.dismiss();
				// Declining marks the tutorial both complete and prompted, and tells every item
				// the tutorial is over.
				SettingsManager.setTutorialComplete();
				SettingsManager.setTutorialPrompted();

				// call tutorial completion for all items
				Item[] items = mFactory.getManagerItems().getItems();
				for(Item item : items)
					item.onTutorialOver(true);
			}
		});
		mTutorialPromptModal.setPositiveListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// play the sound
				if(SettingsManager.playSounds())
					SoundManager.playSound(SoundManager.SOUND_UI_TOUCH);

				ActivityFactory.getTracker().send(new HitBuilders.EventBuilder()
					.setCategory(ANALYTICS_CATEGORY_HELP)
					.setAction("tutorial")
					.setLabel("yes")
					.build());

				// set the setting to show each tab help and update current shown
				for(int i = 0; i < mPagerAdapter.getCount(); i++)
				{
					SettingsManager.setShowTutorial(i, true);
					if(mFragments[i] != null) mFragments[i].showHelp();
				}

				// dismiss the prompt
				mTutorialPromptModal.dismiss();
				SettingsManager.setTutorialPrompted();
			}
		}, false);
	}

	/**
	 * Restarts the game by deleting save and restoring to default.
	 */
	public static void restartGame()
	{
		ActivityFactory.getTracker().send(new HitBuilders.EventBuilder()
			.setCategory(ANALYTICS_CATEGORY_LIFECYCLE)
			.setAction("restart")
			.setLabel("restart")
			.build());

		// delete the save file
		Save.deleteSaveFile(sActivity, Save.STATE_FILE);

		// restore the base game
		try { Save.restoreSave(sActivity, sActivity.mFactory, Save.NEW_GAME_FILE); }
		catch(Exception e) { Save.deleteSaveFile(sActivity, Save.NEW_GAME_FILE); } // delete the save file if it's invalid

		// update the visible counter on settings
		SettingsManager.incrementGameNumber();

		// The counter is incremented before the factory reads it, so the factory gets the new
		// game's number.
		ActivityFactory.getFactory().setGameNumber(SettingsManager.getGameNumber()); // update factory's side
		// runOnUiThread runs the block at once when already on the UI thread and posts it
		// otherwise, so the pager is only touched from the UI thread.
		ActivityFactory.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// activity now has control
				ActivityFactory.sActivity.mViewPager.setCurrentItem(TAB_INDEX_SUPPLY);
			}
		});

		// call game services listener for restart
		sActivity.getGameServices().onGameRestart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		ELog.v("ActivityFactory.onResume");

		// delegate
		mFactory.onResume();

		// check for fragment modal quit prompt
		Fragment prompt = getSupportFragmentManager().findFragmentByTag("quit_prompt");
		if (prompt != null)
		{
			mQuitModal = (FragmentModal) prompt;
			addQuitPromptListeners();
		}

		// check for fragment modal help prompt
		Fragment helpPrompt = getSupportFragmentManager().findFragmentByTag("help_tutorial_prompt");
		if(helpPrompt != null)
		{
			mTutorialPromptModal = (FragmentModal) helpPrompt;
			addTutorialPromptListeners();
		}
		else if(!SettingsManager.isTutorialPrompted()) // display a prompt if we haven't previously prompted
		{
			promptTutorial();
		}

		// start the music
		if (SettingsManager.playMusic())
			mMusicManager.startMusic();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		ELog.v("ActivityFactory.onPause");

		mFactory.onPause();
		mMusicManager.pauseMusic();
		SoundManager.stopAllSounds();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		ELog.v("ActivityFactory.onStart");

		mFactory.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		ELog.v("ActivityFactory.onStop");

		mFactory.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		ELog.v("ActivityFactory.onDestroy");

		AsyncSetImage.onDestroy();
		SoundManager.cleanup();

		mIAP.onDestroy();
		// Saved before mFactory.onDestroy so the file captures the factory while it is still live.
		Save.createSave(this, mFactory, Save.STATE_FILE);
		mFactory.onDestroy();

		mMusicManager.stopMusic();
	}

	/**
	 * Kicks off an asynchronous save of the game.
	 */
	public void autosaveAsync()
	{
		// No autosave happens until the tutorial prompt has been answered. Each call starts its
		// own thread.
		if(SettingsManager.isTutorialPrompted())
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Save.createSave(ActivityFactory.sActivity, mFactory, Save.STATE_FILE);
				}
			}).start();
		}
	}

	/**
	 * Sets the badge count that floats over tabs.
	 * @param tabIndex The tab to set the badge count for. Use ActivityFactory.TAB_INDEX_ values (or use a simple index to an sequence where the underlying tab container uses the tables from PageAdapter).
	 * @param count The value to set the counter to. Specify 0 to clear the counter.
	 */
	public void setTabBadgeCount(int tabIndex, int count)
	{
		mTabs.setBadgeCount(tabIndex, count);
	}

	@Override
	public void execute(ConcurrentLinkedQueue<Event> eventBusQueue)
	{
		// prevent executing if currently runnning a bus
		if(!mEventBusRunnable.isExcuting())
		{
			mEventBusRunnable.setBus(eventBusQueue);
			runOnUiThread(mEventBusRunnable);
		}
	}

	public static Context getStaticApplicationContext()
	{
		return sApplicationContext;
	}

	public static Resources getStaticResources()
	{
		return sApplicationContext.getResources();
	}

	/**
	 * Gets a float array from a string array resource.
	 * @param res Res from which to grab the string array resource.
	 * @param resId Resource ID for the string array field (array must be a list of number strings).
	 * @return The float array version of string array.
	 */
	public static float[] getFloatArray(Resources res, int resId)
	{
		// An empty array gives an empty result. Any entry that isn't a number throws
		// NumberFormatException.
		String[] list = res.getStringArray(resId);
		float[] floatList = new float[list.length];
		for(int i = 0; i < list.length; i++)
			floatList[i] = Float.parseFloat(list[i]);
		return floatList;
	}

	/**
	 * The adapter used to control fragment tabs.
	 */
	public class FactoryPagerAdapter extends FragmentPagerAdapter
	{
		public FactoryPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		/**
		 * Cases must follow the order of page_names. Indexes past TAB_INDEX_SETTINGS fall through
		 * to the default page.
		 */
		@Override
		public Fragment getItem(int index)
		{
			Fragment fragment;
			switch(index)
			{
				case TAB_INDEX_SUPPLY: fragment = Fragment.instantiate(ActivityFactory.this, FragmentSupply.class.getName());
					break;
				case TAB_INDEX_MANUFACTURING: fragment = Fragment.instantiate(ActivityFactory.this, FragmentManufacturing.class.getName());
					break;
				case TAB_INDEX_INVENTORY: fragment = Fragment.instantiate(ActivityFactory.this, FragmentInventory.class.getName());
					break;
				case TAB_INDEX_SALES: fragment = Fragment.instantiate(ActivityFactory.this, FragmentSales.class.getName());
					break;
				case TAB_INDEX_AUTOMATION: fragment = Fragment.instantiate(ActivityFactory.this, FragmentAutomation.class.getName());
					break;
				case TAB_INDEX_SETTINGS: fragment = Fragment.instantiate(ActivityFactory.this, FragmentGame.class.getName());
					break;
				default: fragment = Fragment.instantiate(ActivityFactory.this, FragmentComingSoon.class.getName());
			}

			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int index)
		{
			TabFragment fragment = (TabFragment)super.instantiateItem(container, index);
			// FragmentPagerAdapter reuses a fragment already registered under this page's tag, so
			// after recreation the array points at the restored instance, not a new one from
			// getItem. Every page must be a TabFragment or this cast throws.
			mFragments[index] = fragment;

			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int index)
		{
			// The index must be below getCount, which is also the length of page_names.
			return getResources().getStringArray(R.array.page_names)[index];
		}

		@Override
		public int getCount()
		{
			return getResources().getStringArray(R.array.page_names).length;
		}
	}

    @Override
    public void onSignInFailed()
    {
        mGameServices.onSignInFailed();
    }

    @Override
    public void onSignInSucceeded()
    {
        mGameServices.onSignInSucceeded();
    }
}
