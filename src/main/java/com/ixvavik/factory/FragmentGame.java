/*
 * Builds the Game tab, which holds the sound and music toggles, links to achievements and
 * leaderboards, and statistics text and graphs. It also holds bailout and supply purchases, a
 * restart action, a bailout token entry, and a one-step "rating" item that opens the store page.
 * Statistics views are refreshed by Subscriber callbacks that are registered through factory
 * events and then given one forced CHANGE event so they show current values at once. Restart,
 * bailout and supplies share one confirm modal tagged "game_confirm". mConfirmMode records which
 * action its positive button runs, is saved with the instance state, and is used in onCreate to
 * rebind a restored modal. IAP callbacks and token validation can run off the UI thread, so their
 * UI work is posted back with runOnUiThread.
 */
package com.ixvavik.factory;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixvavik.factory.IAPHandler.IAPListener;
import com.ixvavik.factory.IAPHandler.Result;
import com.ixvavik.factory.core.ErrorCode;
import com.ixvavik.factory.core.Factory;
import com.ixvavik.factory.core.ManagerFinance;
import com.ixvavik.factory.core.ManagerManufacturing;
import com.ixvavik.factory.core.ManagerSales;
import com.ixvavik.factory.core.ManagerStats;
import com.ixvavik.factory.events.EventRestart;
import com.ixvavik.factory.items.Buildable;
import com.ixvavik.factory.items.Buildable.BuildStatus;
import com.ixvavik.factory.items.ItemProduct;
import com.ixvavik.factory.items.Subscribable;
import com.ixvavik.factory.items.Subscriber;
import com.ixvavik.factory.items.SubscriptonUtil;
import com.ixvavik.factory.widgets.AsyncSetImage;
import com.ixvavik.factory.widgets.BuildBar;
import com.ixvavik.factory.widgets.FixedSizeImageView;
import com.ixvavik.factory.widgets.GraphView;
import com.ixvavik.factory.widgets.IngredientsLayout;
import com.ixvavik.factory.widgets.SmartTextView;
import com.ixvavik.factory.widgets.UtilUI;
import com.google.android.gms.analytics.HitBuilders;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Code related to the functionality of the 'Game' tab.
 * Handles in-app purchases and other miscellaneous settings.
 */
public class FragmentGame extends TabFragment {
	
	/**
	 * Exact response bodies expected from the token server, compared in validateBailoutToken; each
	 * one fits in the 16-byte buffer that method reads into.
	 */
	private static final String BAILOUT_RESPONSE_NOT_FOUND = "not_found";
	private static final String BAILOUT_RESPONSE_VALID = "valid";
	private static final String BAILOUT_RESPONSE_USED = "already_used";
	
	/**
	 * Purchase buttons whose background color is set by updateIAPButton from the IAP support and
	 * connection state.
	 */
	private SmartTextView mButtonBailout;
	private SmartTextView mButtonSupplies;
	/**
	 * Modal reused for purchase and consume errors; created on first use in showError and then
	 * only re-texted.
	 */
	private FragmentModal mModalAlert;
	/**
	 * The single confirm modal shared by restart, bailout and supplies; created in showConfirm or
	 * recovered by its tag in onCreate after recreation.
	 */
	private FragmentModal mModalConfirm;

	/**
	 * Selects which listener addConfirmListeners attaches to the confirm modal's positive button;
	 * NONE means no confirm action is pending.
	 */
	private enum ConfirmModalMode {
		NONE,
		RESTART,
		BAILOUT,
		SUPPLIES
	}
	/**
	 * Set just before addConfirmListeners is called, and reset to NONE when a positive button
	 * runs; persisted by name across recreation.
	 */
	private ConfirmModalMode mConfirmMode = ConfirmModalMode.NONE;
	
	/**
	 * Views of the rating item kept as fields so doRatingsBuild can refresh them after the initial
	 * setup and after each tap.
	 */
	private BuildBar mRatingBar;
	private SmartTextView mRatingCountView;
	private SmartTextView mRatingIngredientsCountView;
	private SmartTextView mRatingBuildLabelView;
	private View mRatingRingView;
	
	/**
	 * The mode is saved under its enum name, which onCreate parses back with valueOf, so the key
	 * and constant names must stay in step.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("mConfirmMode", mConfirmMode.toString());
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs only on recreation. The mode must be restored before addConfirmListeners, because
		// that method picks the listener from it.
		if (savedInstanceState != null) {
			mConfirmMode = ConfirmModalMode.valueOf(savedInstanceState.getString("mConfirmMode"));
			// The fragment manager brings back the modal added in showConfirm under this tag;
			// reusing it avoids stacking a second copy, and rebinding gives its button a listener
			// tied to this fragment instance.
			Fragment frag = getFragmentManager().findFragmentByTag("game_confirm");
			if (frag != null) {
				mModalConfirm = (FragmentModal) frag;
				addConfirmListeners();
			}
		}
	}
	
	@Override
	public int getTabIndex() {
		// This tab reports the settings index, so ActivityFactory treats it as its settings tab.
		return ActivityFactory.TAB_INDEX_SETTINGS;
	}
	
	@Override
	public String getTutorialTitle() {
		// The tutorial reuses the help strings, so changing help_title_game or help_text_game
		// changes both.
		return getHelpTitle();
	}
	
	@Override
	public String getTutorialText() {
		return getHelpText();
	}
	
	/* (non-Javadoc)
	 * @see com.ixvavik.factory.TabFragment#getHelpTitle()
	 */
	@Override
	public String getHelpTitle() {
		return ActivityFactory.getStaticResources().getString(R.string.help_title_game);
	}
	
	/* (non-Javadoc)
	 * @see com.ixvavik.factory.TabFragment#getHelpText()
	 */
	@Override
	public String getHelpText() {
		return ActivityFactory.getStaticResources().getString(R.string.help_text_game);
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@SuppressWarnings("boxing")
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// Inflated without attaching; the returned view is attached by the fragment framework, and
		// later lookups and modal transactions go through mRootView.
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_game, container, false);
		
		// Setup option buttons
		final ImageView buttonAchievements = (ImageView) mRootView.findViewById(R.id.button_achievements);
		// The icon and its whole row share one listener, so a tap anywhere on the item opens
		// achievements; the leaderboards item below is wired the same way.
		OnClickListener listenerAchievements = new OnClickListener() {
			/* (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(View view) {
				ActivityFactory.getTracker().send(new HitBuilders.EventBuilder().setCategory(ActivityFactory.ANALYTICS_CATEGORY_MISC).setAction("launch_achivements").build());
				ActivityFactory.getActivity().getGameServices().showAchievements();
			}
		};
		buttonAchievements.setOnClickListener(listenerAchievements);
		mRootView.findViewById(R.id.item_games_achievements).setOnClickListener(listenerAchievements);
		final ImageView buttonLeaderboards = (ImageView) mRootView.findViewById(R.id.button_leaderboards);
		OnClickListener listenerLeaderboards = new OnClickListener() {
			/* (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(View view) {
				ActivityFactory.getTracker().send(new HitBuilders.EventBuilder().setCategory(ActivityFactory.ANALYTICS_CATEGORY_MISC).setAction("launch_leaderboards").build());
				ActivityFactory.getActivity().getGameServices().showLeaderboards();
			}
		};
		buttonLeaderboards.setOnClickListener(listenerLeaderboards);
		mRootView.findViewById(R.id.item_games_leaderboards).setOnClickListener(listenerLeaderboards);
		
		final ImageView buttonSounds = (ImageView) mRootView.findViewById(R.id.button_sounds);
		// Green means the setting is on and red means off; the click handler re-applies this after
		// each toggle.
		buttonSounds.setBackgroundResource(SettingsManager.playSounds() ? R.drawable.button_green : R.drawable.button_red);
		OnClickListener listenerSounds = new OnClickListener() {
			
			/* (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(View view) {
				SoundManager.playSound(SoundManager.SOUND_UI_TOUCH);
				// The label is computed from the value before the toggle, so it records the new
				// state: "off" when sounds were on and are being turned off.
				ActivityFactory.getTracker().send(new HitBuilders.EventBuilder().setCategory(ActivityFactory.ANALYTICS_CATEGORY_MISC).setAction("set_sounds").setLabel(SettingsManager.playSounds() ? "off" : "on").build());
				SettingsManager.setPlaySounds(!SettingsManager.playSounds()); // toggle
				// Stops anything still playing, including the touch sound just started, so turning
				// sounds off is silent at once.
				SoundManager.stopAllSounds();
				buttonSounds.setBackgroundResource(SettingsManager.playSounds() ? R.drawable.button_green : R.drawable.button_red);
			}
		};
		buttonSounds.setOnClickListener(listenerSounds);
		mRootView.findViewById(R.id.item_settings_sounds).setOnClickListener(listenerSounds);
		
		final ImageView buttonMusic = (ImageView) mRootView.findViewById(R.id.button_music);
		buttonMusic.setBackgroundResource(SettingsManager.playMusic() ? R.drawable.button_green : R.drawable.button_red);
		OnClickListener listenerMusic = new OnClickListener() {
			/* (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(View view) {
				// The touch sound is played only if sounds are on, so the music toggle never makes
				// noise when sounds are muted.
				if (SettingsManager.playSounds()) {
					SoundManager.playSound(SoundManager.SOUND_UI_TOUCH);
				}
				// As with sounds, the label is read before toggling and therefore names the state
				// being switched to.
				ActivityFactory.getTracker().send(new HitBuilders.EventBuilder().setCategory(ActivityFactory.ANALYTICS_CATEGORY_MISC).setAction("set_music").setLabel(SettingsManager.playMusic() ? "off" : "on").build());
				SettingsManager.setPlayMusic(!SettingsManager.playMusic()); // toggle
				buttonMusic.setBackgroundResource(SettingsManager.playMusic() ? R.drawable.button_green : R.drawable.button_red);
				
				// Immediately halt/resume the music
				if (SettingsManager.playMusic()) {
					ActivityFactory.getMusicManager().startMusic();
				} else {
					ActivityFactory.getMusicManager().pauseMusic();
				}
			}
		};
		buttonMusic.setOnClickListener(listenerMusic);
		mRootView.findViewById(R.id.item_settings_music).setOnClickListener(listenerMusic);

		// Setup statistics graphs
		final GraphView graphViewBuildSteps = (GraphView) mRootView.findViewById(R.id.graph_build_steps);
		final GraphView graphViewBalance = (GraphView) mRootView.findViewById(R.id.graph_balance);
		// A single subscriber drives both graphs and redraws them only when the stats manager
		// reports KEY_STAT_OBJECTS_CHANGED; other keys are ignored.
		Subscriber graphSub = new Subscriber() {
			/* (non-Javadoc)
			 * @see com.ixvavik.factory.items.Subscriber#shouldExecuteOnUI()
			 */
			@Override
			public boolean shouldExecuteOnUI() {
				return true; // yes we want this on the UI thread
			}
			
			/* (non-Javadoc)
			 * @see com.ixvavik.factory.items.Subscriber#onError(com.ixvavik.factory.items.Subscribable, com.ixvavik.factory.core.ErrorCode)
			 */
			@Override
			public void onError(Subscribable item, ErrorCode code) {
				// TODO: handle errors
			}
			
			/* (non-Javadoc)
			 * @see com.ixvavik.factory.items.Subscriber#onChange(com.ixvavik.factory.items.Subscribable, java.lang.String)
			 */
			@Override
			public void onChange(Subscribable item, String key) {
				// The null check keeps keyless change notifications from throwing here.
				if ((key != null) && key.equals(ManagerStats.KEY_STAT_OBJECTS_CHANGED)) {
					graphViewBuildSteps.setStatistic(ActivityFactory.getFactory().getManagerStats().get(ManagerStats.KEY_BUILD_STEPS));
					graphViewBalance.setStatistic(ActivityFactory.getFactory().getManagerStats().get(ManagerStats.KEY_BALANCE));
				}
			}
		};
		// Register the subscriber, then trigger an initial update
		ActivityFactory.getFactory().postEvent(SubscriptonUtil.acquireEventSubscriber().set(ActivityFactory.getFactory().getManagerStats(), graphSub, Subscriber.EventType.ADD));
		// The forced CHANGE carries the exact key onChange filters on; with any other key the
		// graphs would stay empty until the statistics actually changed.
		ActivityFactory.getFactory().postEventUI(SubscriptonUtil.acquireEventSubscriber().set(ActivityFactory.getFactory().getManagerStats(), graphSub, Subscriber.EventType.CHANGE, ManagerStats.KEY_STAT_OBJECTS_CHANGED));
		
		// Link to the publisher's games
		mRootView.findViewById(R.id.image_about_ixvavik).setOnClickListener(new OnClickListener() {
			/* (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(View v) {
				ActivityFactory.getTracker().send(new HitBuilders.EventBuilder().setCategory(ActivityFactory.ANALYTICS_CATEGORY_LIFECYCLE).setAction("link").setLabel("store").build());
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				// The store address comes from a string resource and is opened with a generic VIEW
				// intent.
				intent.setData(Uri.parse(ActivityFactory.getStaticResources().getString(R.string.publisher_games_store)));
				startActivity(intent);
			}
		});
		
		// stats
		subTextStats();
		
		// about
		final SmartTextView versionLabel = (SmartTextView) mRootView.findViewById(R.id.label_about_version);
		// The format string takes the version name and then the build date; each helper falls back
		// to "<?>" when its lookup fails.
		versionLabel.setTextIfNeeded(String.format(ActivityFactory.getStaticResources().getString(R.string.label_about_version),
				getVersionName(ActivityFactory.getStaticApplicationContext()), getBuildDate(ActivityFactory.getStaticApplicationContext())));
		
		// Setup bailout button
		mButtonBailout = (SmartTextView) mRootView.findViewById(R.id.button_bailout);
		mButtonBailout.setOnClickListener(new OnClickListener() {
			/* (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(final View v) {
				if (SettingsManager.playSounds()) {
					SoundManager.playSound(SoundManager.SOUND_UI_TOUCH);
				}
				ActivityFactory.getTracker().send(new HitBuilders.EventBuilder().setCategory(ActivityFactory.ANALYTICS_CATEGORY_BAILOUT).setAction("button").setLabel("click").build());
				final Resources res = ActivityFactory.getStaticResources();
				
				// Ask for confirmation
				final IAPHandler iap = ActivityFactory.getActivity().getIAP();
				// IAP support is checked on every tap. When it is not SUCCESS the user sees the
				// result name in an error modal, no confirm is shown, and a not-supported event is
				// sent.
				final Result status = iap.isSupported();
				if (status != Result.SUCCESS) {
					showPurchaseError(status.toString());
					ActivityFactory.getTracker().send(new HitBuilders.EventBuilder().setCategory(ActivityFactory.ANALYTICS_CATEGORY_BAILOUT).setAction("button").setLabel("not-supported").build());
				} else {
					// The confirm text shows ManagerFinance.BAILOUT_AMOUNT formatted as currency,
					// so the amount shown always matches that constant.
					showConfirm(
						res.getString(R.string.confirm_title_bailout),
						res.getString(R.string.confirm_text_bailout, NumberFormatter.formatCurrency(ManagerFinance.BAILOUT_AMOUNT)));
					// The mode must be set before addConfirmListeners, which branches on it to
					// choose the bailout listener.
					mConfirmMode = ConfirmModalMode.BAILOUT;
					addConfirmListeners();
				}
			}
		});
		// A long press skips the purchase flow and asks for a bailout token instead. Returning
		// true consumes the event, so the normal click handler does not also run.
		mButtonBailout.setOnLongClickListener(new OnLongClickListener() {
			/* (non-Javadoc)
			 * @see android.view.View.OnLongClickListener#onLongClick(android.view.View)
			 */
			@Override
			public boolean onLongClick(View v) {
				ActivityFactory.getTracker().send(new HitBuilders.EventBuilder().setCategory(ActivityFactory.ANALYTICS_CATEGORY_BAILOUT).setAction("button").setLabel("long").build());
				doBailoutTokenEntry();
				return true; // event consumed
			}
		});
		
		// setup supplies button
		mButtonSupplies = (SmartTextView) mRootView.findViewById(R.id.button_supplies);
		mButtonSupplies.setOnClickListener(new OnClickListener() {
			/* (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(final View v) {
				if (SettingsManager.playSounds()) {
					SoundManager.playSound(SoundManager.SOUND_UI_TOUCH);
				}
				ActivityFactory.getTracker().send(new HitBuilders.EventBuilder().setCategory(ActivityFactory.ANALYTICS_CATEGORY_SUPPLIES).setAction("button").setLabel("click").build());
				final Resources res = ActivityFactory.getStaticResources();
				
				// Ask for confirmation
				final IAPHandler iap = ActivityFactory.getActivity().getIAP();
				final Result status = iap.isSupported();
				// Same flow as the bailout button, but the confirm shows
				// ManagerFinance.SUPPLIES_VALUE and the mode becomes SUPPLIES.
				if (status != Result.SUCCESS) {
					showPurchaseError(status.toString());
					ActivityFactory.getTracker().send(new HitBuilders.EventBuilder().setCategory(ActivityFactory.ANALYTICS_CATEGORY_SUPPLIES).setAction("button").setLabel("not-supported").build());
				} else {
					showConfirm(
						res.getString(R.string.confirm_title_supplies),
						res.getString(R.string.confirm_text_supplies, NumberFormatter.formatCurrency(ManagerFinance.SUPPLIES_VALUE)));
					mConfirmMode = ConfirmModalMode.SUPPLIES;
					addConfirmListeners();
				}
			}
		});
		
		// Setup restart button
		SmartTextView buttonRestart = (SmartTextView) mRootView.findViewById(R.id.button_restart);
		buttonRestart.setOnClickListener(new OnClickListener() {
			/* (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(final View v) {
				if (SettingsManager.playSounds()) { SoundManager.playSound(SoundManager.SOUND_UI_TOUCH); }
				ActivityFactory.getTracker().send(new HitBuilders.EventBuilder().setCategory(ActivityFactory.ANALYTICS_CATEGORY_LIFECYCLE).setAction("restart").setLabel("show").build());
				final Resources res = ActivityFactory.getStaticResources();
				// Restart needs no IAP check and goes straight to the confirm modal.
				showConfirm(
						res.getString(R.string.confirm_title_restart),
						res.getString(R.string.confirm_text_restart));
				mConfirmMode = ConfirmModalMode.RESTART;
				addConfirmListeners();
			}
		});
		
		// Reflect the IAP state on the purchase buttons
		final IAPHandler iap = ActivityFactory.getActivity().getIAP();
		// The starting colors come from the current support state; later changes arrive through
		// onServiceResult below.
		updateIAPButton(mButtonBailout, iap.isSupported());
		updateIAPButton(mButtonSupplies, iap.isSupported());
		
		// Purchase processing listener
		iap.addListener(new IAPListener() {
			
			/* (non-Javadoc)
			 * @see com.ixvavik.factory.IAPHandler.IAPListener#onServiceResult(com.ixvavik.factory.IAPHandler.Result)
			 */
			@Override
			public boolean onServiceResult(Result result) {
				// A service result recolors both purchase buttons; updateIAPButton posts to the UI
				// thread, so this callback may arrive on any thread.
				updateIAPButton(mButtonBailout, result);
				updateIAPButton(mButtonSupplies, result);
				return false; // listener remains
			}
			
			/* (non-Javadoc)
			 * @see com.ixvavik.factory.IAPHandler.IAPListener#onPurchaseResult(java.lang.String, java.lang.String, java.lang.String, com.ixvavik.factory.IAPHandler.Result)
			 */
			@Override
			public boolean onPurchaseResult(final String sku, final String purchaseKey, final String purchaseToken, final Result result) {
				if (result != Result.SUCCESS) {
					showPurchaseError(result.toString());
				}
				return false; // listener remains
			}
			
			/* (non-Javadoc)
			 * @see com.ixvavik.factory.IAPHandler.IAPListener#onListResult(java.lang.String[], java.lang.String[], java.lang.String[], com.ixvavik.factory.IAPHandler.Result)
			 */
			@Override
			public boolean onListResult(final String[] skus, final String[] purchaseKeys, final String[] purchaseTokens, final Result result) {
				return false; // listener remains
			}
			
			/* (non-Javadoc)
			 * @see com.ixvavik.factory.IAPHandler.IAPListener#onConsumeResult(java.lang.String, java.lang.String, java.lang.String, com.ixvavik.factory.IAPHandler.Result)
			 */
			@Override
			public boolean onConsumeResult(String sku, String purchaseKey,
					String purchaseToken, Result result) {
				if (result != Result.SUCCESS) {
					showConsumeError(result.toString());
				}
				return false; // listener remains
			}
		});
		
		// Must run after mRootView is inflated, since it looks up the rating item views inside it.
		populateRatingsBuild(inflater);
		
		// Return the inflated layout
		return mRootView ;
	}
	
	/**
	 * Populates logic for the ratings build item.
	 * @param inflater used for inflating some of the layouts of the item.
	 */
	private void populateRatingsBuild(final LayoutInflater inflater) {
		// Adapts the rating to the Buildable interface with one step. It is complete once
		// SettingsManager.didRate() is true and buildable until then. getBuildStepCurrent stays 0
		// in both states.
		final Buildable rating = new Buildable() {
			/* (non-Javadoc)
			 * @see com.ixvavik.factory.items.Buildable#isBuilt()
			 */
			@Override
			public boolean isBuilt() {
				return SettingsManager.didRate();
			}
			/* (non-Javadoc)
			 * @see com.ixvavik.factory.items.Buildable#getBuildStepMax()
			 */
			@Override
			public int getBuildStepMax() {
				return 1;
			}
			/* (non-Javadoc)
			 * @see com.ixvavik.factory.items.Buildable#getBuildStepCurrent()
			 */
			@Override
			public int getBuildStepCurrent() {
				return 0;
			}
			/* (non-Javadoc)
			 * @see com.ixvavik.factory.items.Buildable#getBuildStatus(int)
			 */
			@Override
			public BuildStatus getBuildStatus(int buildStepId) {
				// Same mapping doRatingsBuild uses for its label, so the bar and the label agree.
				return SettingsManager.didRate() ? BuildStatus.ITEM_COMPLETE : BuildStatus.CAN_BUILD;
			}
			/* (non-Javadoc)
			 * @see com.ixvavik.factory.items.Buildable#canBuildNext()
			 */
			@Override
			public boolean canBuildNext() {
				return !SettingsManager.didRate();
			}
			/* (non-Javadoc)
			 * @see com.ixvavik.factory.items.Buildable#build()
			 */
			@Override
			public void build() {
				// A build opens the store page and marks the app as rated, which flips every
				// answer above.
				doRatingsBuild(this, true);
			}
		};
		final ViewGroup root = (ViewGroup) mRootView.findViewById(R.id.game_rating_item);
		mRatingBar = (BuildBar) root.findViewById(R.id.item_builder_bar);
		// The bar reads its state from the Buildable, which is why doRatingsBuild only has to
		// invalidate it.
		mRatingBar.setItem(rating);
		mRatingBuildLabelView = (SmartTextView) root.findViewById(R.id.item_text_build);
		final FixedSizeImageView imageIcon = (FixedSizeImageView) root.findViewById(R.id.item_image_icon);
		new AsyncSetImage(imageIcon, R.drawable.item_image_play).go();
		SmartTextView textName = (SmartTextView) root.findViewById(R.id.item_text_name);
		textName.setTextIfNeeded(R.string.rating_name);
		SmartTextView textValue = (SmartTextView) root.findViewById(R.id.item_text_value);
		// The rating earns nothing, so its value is the currency format of 0.0, colored green by
		// the span.
		SpannableString valueForm = new SpannableString(NumberFormatter.formatCurrency(0.0));
		valueForm.setSpan(new ForegroundColorSpan(ActivityFactory.getStaticResources().getColor(R.color.green)), 0, valueForm.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		textValue.setTextIfNeeded(valueForm); // existence of a span will override the default color from xml
		
		mRatingCountView = (SmartTextView) root.findViewById(R.id.item_text_count);
		mRatingRingView = root.findViewById(R.id.item_number_ring);
		// touch listener for build - init
		OnClickListener touchBuild = new OnClickListener() {
			/* (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(final View view) {
				if (SettingsManager.playSounds()) {
					// Picks one of the product build sounds at random, so the rating sounds like
					// building any other item.
					SoundManager.playSound(ItemProduct.BUILD_SOUNDS[ItemProduct.RANDOM.nextInt(ItemProduct.BUILD_SOUNDS.length)]);
				}
				// Each tap goes through build(), which calls doRatingsBuild with launchStore true.
				rating.build();
			}
		};
		final String name = ActivityFactory.getStaticResources().getString(R.string.rating_name);
		mRatingBar.setOnClickListener(touchBuild);
		root.findViewById(R.id.item_main_container).setOnClickListener(touchBuild);
		AccessibilityHelper.setDescription(root.findViewById(R.id.item_main_container), R.string.accessibility_manufacturing_build, name);
		AccessibilityHelper.setDescription(mRatingBar, R.string.accessibility_manufacturing_build, name); // overrides
		
		// touch listener for ingredients - init
		final ImageView ingredientsButton = (ImageView) root.findViewById(R.id.item_button_ingredients);
		final IngredientsLayout ingredients = (IngredientsLayout) root.findViewById(R.id.item_ingredients);
		final ImageView pin = (ImageView) root.findViewById(R.id.item_pin);
		pin.setVisibility(View.INVISIBLE); // disable pin for ratings
		AccessibilityHelper.setDescription(ingredientsButton, R.string.accessibility_manufacturing_ingredients_show, name);
		
		// ingredient line
		ViewGroup ingredientLine = (ViewGroup) inflater.inflate(R.layout.item_build_ingredient, root, false);
		ingredients.addView(ingredientLine);
		SmartTextView ingText = (SmartTextView) ingredientLine.findViewById(R.id.item_ingredient_name);
		ingText.setTextIfNeeded(R.string.rating_ingredient);
		mRatingIngredientsCountView = (SmartTextView) ingredientLine.findViewById(R.id.item_ingredient_counts);
		
		// touch listener for ingredients
		OnClickListener touchIngredients = new OnClickListener() {
			/* (non-Javadoc)
			 * @see android.view.View.OnClickListener#onClick(android.view.View)
			 */
			@Override
			public void onClick(View v) {
				// Switches between the ingredient list and the icon. The icon is dimmed to 0.3
				// alpha while the list covers it, and the button image and spoken description
				// change to match.
				if (ingredients.getVisibility() == View.VISIBLE) {
					ingredients.setVisibility(View.INVISIBLE);
					imageIcon.setAlpha(1.0f);
					ingredientsButton.setImageResource(R.drawable.button_icon_list);
					AccessibilityHelper.setDescription(ingredientsButton, R.string.accessibility_manufacturing_ingredients_show, name);
				} else {
					ingredients.setVisibility(View.VISIBLE);
					imageIcon.setAlpha(0.3f);
					ingredientsButton.setImageResource(R.drawable.button_icon_image);
					AccessibilityHelper.setDescription(ingredientsButton, R.string.accessibility_manufacturing_ingredients_hide, name);
				}
				if (SettingsManager.playSounds()) {
					SoundManager.playSound(SoundManager.SOUND_UI_TOUCH);
				}
			}
		};
		ingredientsButton.setOnClickListener(touchIngredients);
		
		// Initial refresh of counts and labels from the saved rated flag, without opening the
		// store.
		doRatingsBuild(rating, false);
	}
	
	/**
	 * Builds the rating item.
	 * @param item The buildable to do the rating build on.
	 * @param launchStore If true the google store page for this product will be opened.
	 */
	@SuppressWarnings("boxing")
	private void doRatingsBuild(final Buildable item, final boolean launchStore) {
		// Only a user tap passes true. The store launch and the rated flag happen before the
		// refresh below, so the views already show the completed state.
		if (launchStore) {
			ActivityFactory.getTracker().send(new HitBuilders.EventBuilder().setCategory(ActivityFactory.ANALYTICS_CATEGORY_MISC).setAction("store").setLabel("google").build());
			launchFactoryStorePage();
			SettingsManager.setRated(true);
		}
		// Forces the BuildBar to redraw from the Buildable, whose answers may have just changed.
		mRatingBar.invalidate();
		// The count is 1 once rated and 0 before; UtilUI receives it to update the ring around the
		// count.
		int ratingCount = SettingsManager.didRate() ? 1 : 0;
		UtilUI.handleRingAnimation(mRatingCountView, mRatingRingView, ratingCount);
		mRatingCountView.setTextIfNeeded(String.format(ActivityFactory.FORMAT_BASIC_NUMBER, ratingCount));
		// accessibility
		AccessibilityHelper.setDescription(mRatingCountView, R.string.accessibility_count, ActivityFactory.getStaticResources().getString(R.string.rating_name), ratingCount);
		
		BuildStatus buildStat = SettingsManager.didRate() ? BuildStatus.ITEM_COMPLETE : BuildStatus.CAN_BUILD;
		int labelId = R.string.label_build;
		if (buildStat == BuildStatus.ITEM_COMPLETE) {
			labelId = R.string.label_complete;
		}
		mRatingBuildLabelView.setTextIfNeeded(labelId);
		
		// Produces "001/001 001" before rating and "000/001 001" after; the rated version is also
		// struck through.
		SpannableString valueForm = new SpannableString(String.format("%03d/%03d %03d", SettingsManager.didRate() ? 0 : 1, 1, 1));
		if (SettingsManager.didRate()) {
			valueForm.setSpan(new StrikethroughSpan(), 0, valueForm.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		mRatingIngredientsCountView.setTextIfNeeded(valueForm); // existence of a span will override the default color from xml
		// accessibility
		if (AccessibilityHelper.isEnabled(ActivityFactory.getStaticApplicationContext())) {
			ViewGroup ingredientsLine = (ViewGroup) mRatingIngredientsCountView.getParent();
			ingredientsLine.setOnClickListener(AccessibilityHelper.DUMMY_CLICK);
			AccessibilityHelper.setDescription(ingredientsLine, R.string.accessibility_manufacturing_ingredients_line,
					ActivityFactory.getStaticResources().getString(R.string.rating_ingredient),
					SettingsManager.didRate() ? 0 : 1, 1, 1);
		} else {
			mRatingIngredientsCountView.setOnClickListener(null);
			mRatingIngredientsCountView.setClickable(false);
		}
	}
	
	/**
	 * Launches the google play store page for this app.
	 */
	private void launchFactoryStorePage() {
		// Link to the factory store page.
		if (getActivity() != null) {
			// Tries the store app's market scheme first; if no activity can handle it, the catch
			// opens the web store page for the same package name.
			Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
			}
		}
	}
	
	/**
	 * Subscribes the statistics text views to updates of the game values.
	 */
	private void subTextStats() {
		// Register for game number
		final SmartTextView gameNumberView = (SmartTextView) mRootView.findViewById(R.id.stat_game_number);
		// Register for game time
		final SmartTextView timeTotalView = (SmartTextView) mRootView.findViewById(R.id.stat_game_time);
		// One subscriber serves both the game number and the total game time, dispatching on the
		// key.
		Subscriber textSub = new Subscriber() {
			/* (non-Javadoc)
			 * @see com.ixvavik.factory.items.Subscriber#shouldExecuteOnUI()
			 */
			@Override
			public boolean shouldExecuteOnUI() {
				return true; // yes we want this on the UI thread
			}
			
			/* (non-Javadoc)
			 * @see com.ixvavik.factory.items.Subscriber#onError(com.ixvavik.factory.items.Subscribable, com.ixvavik.factory.core.ErrorCode)
			 */
			@Override
			public void onError(final Subscribable item, final ErrorCode errorID) {
				// TODO: handle errors
			}
			
			/* (non-Javadoc)
			 * @see com.ixvavik.factory.items.Subscriber#onChange(com.ixvavik.factory.items.Subscribable, java.lang.String)
			 */
			@SuppressWarnings("boxing")
			@Override
			public void onChange(final Subscribable item, final String key) {
				if ((key != null) && key.equals(Factory.SUBSCRIBER_KEY_GAME_NUMBER)) {
					gameNumberView.setTextIfNeeded(ActivityFactory.getStaticResources()
							.getString(R.string.label_stat_game_number, ActivityFactory.getFactory().getGameNumber()));
				}
				if ((key != null) && key.equals(Factory.SUBSCRIBER_KEY_GAME_TIME)) {
					// The total is in milliseconds. For example, 3,725,000 ms becomes 3,725 s,
					// then 5 seconds, 2 minutes and 1 hour. Hours do not wrap, so long games show
					// more than 24.
					final long timeTotalSec = ActivityFactory.getFactory().getGameTimeTotal() / 1000;
					final int seconds = (int) (timeTotalSec % 60);
					final int minutes = (int) ((timeTotalSec / 60) % 60);
					final int hours = (int) (timeTotalSec / 3600);
					timeTotalView.setTextIfNeeded(ActivityFactory.getStaticResources()
							.getString(R.string.label_stat_game_time, hours, minutes, seconds)
					);
					AccessibilityHelper.setDescription(timeTotalView, R.string.accessibility_time, hours, minutes, seconds);
				}
			}
		};
		// Register the subscriber, then trigger an initial update
		ActivityFactory.getFactory().postEvent(SubscriptonUtil.acquireEventSubscriber().set(ActivityFactory.getFactory(), textSub, Subscriber.EventType.ADD));
		// Only the game number is forced here; the time text is filled on the first real game-time
		// notification.
		ActivityFactory.getFactory().postEventUI(SubscriptonUtil.acquireEventSubscriber().set(ActivityFactory.getFactory(), textSub, Subscriber.EventType.CHANGE, Factory.SUBSCRIBER_KEY_GAME_NUMBER));
		
		final SmartTextView buildTotalView = (SmartTextView) mRootView.findViewById(R.id.stat_items_built);
		// Shows the total completed builds reported by the manufacturing manager.
		Subscriber buildText = new Subscriber() {
			/* (non-Javadoc)
			 * @see com.ixvavik.factory.items.Subscriber#shouldExecuteOnUI()
			 */
			@Override
			public boolean shouldExecuteOnUI() {
				return true; // yes we want this on the UI thread
			}
			
			/* (non-Javadoc)
			 * @see com.ixvavik.factory.items.Subscriber#onError(com.ixvavik.factory.items.Subscribable, com.ixvavik.factory.core.ErrorCode)
			 */
			@Override
			public void onError(final Subscribable item, final ErrorCode errorID) {
				// no errors
			}
			
			/* (non-Javadoc)
			 * @see com.ixvavik.factory.items.Subscriber#onChange(com.ixvavik.factory.items.Subscribable, java.lang.String)
			 */
			@SuppressWarnings("boxing")
			@Override
			public void onChange(final Subscribable item, final String key) {
				if ((key != null) && key.equals(ManagerManufacturing.SUBSCRIBER_KEY_BUILD_COMPLETED_TOTAL)) {
					buildTotalView.setTextIfNeeded(ActivityFactory.getStaticResources()
						.getString(R.string.label_stat_items_build, ActivityFactory.getFactory().getManagerManufacturing().getBuildCompletedTotal()));
				}
			}
		};
		// Register the subscriber, then trigger an initial update
		ActivityFactory.getFactory().postEvent(SubscriptonUtil.acquireEventSubscriber().set(ActivityFactory.getFactory().getManagerManufacturing(), buildText, Subscriber.EventType.ADD));
		// The forced CHANGE uses the key onChange checks, so the count appears immediately.
		ActivityFactory.getFactory().postEventUI(SubscriptonUtil.acquireEventSubscriber().set(ActivityFactory.getFactory().getManagerManufacturing(), buildText, Subscriber.EventType.CHANGE, ManagerManufacturing.SUBSCRIBER_KEY_BUILD_COMPLETED_TOTAL));
		
		final SmartTextView salesTotalView = (SmartTextView) mRootView.findViewById(R.id.stat_total_sales);
		Subscriber salesTotalSub = new Subscriber() {
			/* (non-Javadoc)
			 * @see com.ixvavik.factory.items.Subscriber#shouldExecuteOnUI()
			 */
			@Override
			public boolean shouldExecuteOnUI() {
				return true; // yes we want this on the UI thread
			}
			
			/* (non-Javadoc)
			 * @see com.ixvavik.factory.items.Subscriber#onError(com.ixvavik.factory.items.Subscribable, com.ixvavik.factory.core.ErrorCode)
			 */
			@Override
			public void onError(final Subscribable item, final ErrorCode errorID) {
				// TODO: handle errors
			}
			
			/* (non-Javadoc)
			 * @see com.ixvavik.factory.items.Subscriber#onChange(com.ixvavik.factory.items.Subscribable, java.lang.String)
			 */
			@Override
			public void onChange(final Subscribable item, final String key) {
				if ((key != null) && key.equals(ManagerSales.SUBSCRIBER_KEY_TOTAL_SALES)) {
					// Total sales are shown through the same currency formatter the rest of the
					// tab uses.
					final String totalSales = NumberFormatter.formatCurrency(ActivityFactory.getFactory().getManagerSales().getTotalSales());
					salesTotalView.setTextIfNeeded(ActivityFactory.getStaticResources().getString(R.string.label_stat_total_sales, totalSales));
				}
			}
		};
		// Register the subscriber, then trigger an initial update
		ActivityFactory.getFactory().postEvent(SubscriptonUtil.acquireEventSubscriber().set(ActivityFactory.getFactory().getManagerSales(), salesTotalSub, Subscriber.EventType.ADD));
		ActivityFactory.getFactory().postEventUI(SubscriptonUtil.acquireEventSubscriber().set(ActivityFactory.getFactory().getManagerSales(), salesTotalSub, Subscriber.EventType.CHANGE, ManagerSales.SUBSCRIBER_KEY_TOTAL_SALES));
	}
	
	/**
	 * Gets the bailout token from the user.
	 */
	private void doBailoutTokenEntry() {
		// A plain input dialog: cancel simply closes it, and OK passes the raw text, possibly
		// empty, to doTokenValidation.
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final EditText editInput = new EditText(getActivity());
		builder.setTitle(R.string.bailout_token_enter);
		builder.setView(editInput);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// The dialog is closed first, because validation runs on its own thread and may
				// take a while.
				dialog.dismiss();
				doTokenValidation(editInput.getText().toString());
			}
		});
		builder.create().show();
	}
	
	/**
	 * Validates the bailout token.
	 * @param token The token to validate.
	 */
	private void doTokenValidation(final String token) {
		// The HTTP request blocks, and Android forbids network access on the main thread, so
		// validation runs on a new thread; only the error dialog is posted back to the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String errorMessage = validateBailoutToken(token);
				if (errorMessage == null) {
					// A null message means the server answered "valid". The bailout is then
					// applied directly through the factory, with no purchase involved.
					ActivityFactory.getFactory().applyBailout();
					ActivityFactory.getTracker().send(new HitBuilders.EventBuilder().setCategory(ActivityFactory.ANALYTICS_CATEGORY_BAILOUT).setAction("token").setLabel("valid").build());
				} else {
					showBailoutTokenError(errorMessage);
				}
			}
		}).start();
	}
	
	/**
	 * Displays a message about some issue validating the bailout token.
	 * @param errorMessage Message about the specific error.
	 */
	private void showBailoutTokenError(final String errorMessage) {
		// Skips analytics and the dialog when the activity is finishing, since a dialog cannot be
		// shown for it then.
		if (!getActivity().isFinishing()) {
			// The error text itself becomes part of the analytics label, so each distinct failure
			// is counted separately.
			ActivityFactory.getTracker().send(new HitBuilders.EventBuilder().setCategory(ActivityFactory.ANALYTICS_CATEGORY_BAILOUT).setAction("token").setLabel("error: " + errorMessage).build());
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(errorMessage);
					builder.setPositiveButton(android.R.string.ok, null);
					builder.create().show();
				}
			});
		}
	}
	
	/**
	 * Validates the given bailout token against the server.
	 * @param token Token to validate.
	 * @return If validation is successful null is returned.
	 * If validation fails a message with the specific error is returned.
	 */
	private String validateBailoutToken(final String token) {
		String errorMessage = null;

		// An empty token is rejected locally with the invalid-token message, without contacting
		// the server.
		if (token.equals("")) {
			errorMessage = getActivity().getString(R.string.bailout_token_invalid);
		} else {
			try {
				// The token is URL-encoded in UTF-8 and substituted into the bailout_token_url
				// format string.
				URL url = new URL(getActivity().getString(R.string.bailout_token_url, URLEncoder.encode(token, "UTF-8")));
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				try {
					// A single read of at most 16 bytes is taken as the whole response and
					// compared exactly against the three known bodies.
					byte[] response = new byte[16];
					InputStream in = new BufferedInputStream(urlConnection.getInputStream());
					int length = in.read(response);
					// Decoded with the platform default charset, using only the bytes the read
					// reported.
					String responseString = new String(response, 0, length);
					
					if (responseString.equals(BAILOUT_RESPONSE_NOT_FOUND)) {
						errorMessage = getActivity().getString(R.string.bailout_token_invalid);
					} else if (responseString.equals(BAILOUT_RESPONSE_USED)) {
						errorMessage = getActivity().getString(R.string.bailout_token_already_used);
					} else if (responseString.equals(BAILOUT_RESPONSE_VALID)) {
						errorMessage = null; // success
					} else {
						// Any other body counts as an error, and its text is shown to the user
						// inside the bailout_token_error message.
						errorMessage = getActivity().getString(R.string.bailout_token_error, responseString); // error, unexpected response
					}
				} finally {
					// Disconnects in the finally block whether parsing succeeded or threw, before
					// the outer catch builds the message.
					urlConnection.disconnect();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				errorMessage = getActivity().getString(R.string.bailout_token_error, e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				errorMessage = getActivity().getString(R.string.bailout_token_error, e.getMessage());
			}
		}
		
		return errorMessage;
	}
	
	/**
	 * Shows a modal for a purchase error.
	 * @param result Additional info to show.
	 */
	private void showPurchaseError(final String result) {
		// Purchase errors can be reported from IAP callbacks, so the modal is always shown from
		// the UI thread.
		ActivityFactory.getActivity().runOnUiThread(new Runnable() {
			/* (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run() {
				showError(
						ActivityFactory.getStaticResources().getString(R.string.error_title_purchase_failure),
						ActivityFactory.getStaticResources().getString(R.string.error_text_purchase_failure, result));
			}
		});
	}
	
	/**
	 * Shows a modal for a consume error.
	 * @param result Additional info to show.
	 */
	private void showConsumeError(final String result) {
		// Same as showPurchaseError, but with the consume-failure strings.
		ActivityFactory.getActivity().runOnUiThread(new Runnable() {
			/* (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run() {
				showError(
						ActivityFactory.getStaticResources().getString(R.string.error_title_consume_failure),
						ActivityFactory.getStaticResources().getString(R.string.error_text_consume_failure, result));
			}
		});
	}
	
	/**
	 * Uses the given result to update the specified button to reflect the connection/error state.
	 * @param button Button widget to update.
	 * @param result The result of the setup service operation.
	 */
	private void updateIAPButton(final SmartTextView button, final Result result) {
		// Red when the result is not SUCCESS. Otherwise green if the IAP handler is connected and
		// neutral if not, with the connection checked when the runnable runs.
		ActivityFactory.getActivity().runOnUiThread(new Runnable() {
			/* (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run() {
				final IAPHandler iap = ActivityFactory.getActivity().getIAP();
				if (result != Result.SUCCESS) {
					button.setBackgroundResource(R.drawable.button_red);
				} else {
					button.setBackgroundResource(iap.isConnected() ? R.drawable.button_green : R.drawable.button_neutral);
				}
			}
		});
	}
	
	/**
	 * Shows a confirmation modal.
	 * Modal displays some text and waits for confirmation.
	 * @param title Title of the modal.
	 * @param text Text of the modal.
	 */
	private void showConfirm(final String title, final String text) {
		// The confirm modal is created once and then re-texted, so every confirm action uses the
		// same fragment.
		if (mModalConfirm == null) {
			mModalConfirm = new FragmentModal(title, text, FragmentModal.Mode.CONFIRM);
		} else {
			mModalConfirm.set(title, text, FragmentModal.Mode.CONFIRM);
		}
		// Show modal
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// The "game_confirm" tag is what onCreate searches for after recreation; the modal is
		// placed in the container with the root view's id, over this tab's layout.
		transaction.add(mRootView.getId(), mModalConfirm, "game_confirm");
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();
	}
	
	/**
	 * Attaches the positive-button image and action that match mConfirmMode. Bailout and supplies
	 * start a purchase, and restart posts an EventRestart to the factory. With NONE the modal is
	 * left unchanged.
	 */
	private void addConfirmListeners() {
		if (mConfirmMode == ConfirmModalMode.BAILOUT) {
			mModalConfirm.setPositiveRes(R.drawable.ring_confirm);
			mModalConfirm.setPositiveListener(new OnClickListener() {
				/* (non-Javadoc)
				 * @see android.view.View.OnClickListener#onClick(android.view.View)
				 */
				@Override
				public void onClick(final View v) {
					if (SettingsManager.playSounds()) {
						SoundManager.playSound(SoundManager.SOUND_UI_TOUCH);
					}
					ActivityFactory.getTracker().send(new HitBuilders.EventBuilder().setCategory(ActivityFactory.ANALYTICS_CATEGORY_BAILOUT).setAction("button").setLabel("confirm").build());
					// This only starts an asynchronous purchase; any failure comes back through
					// the IAP listener registered in onCreateView.
					doBailout();
					mModalConfirm.dismiss();
					// Resetting the mode means a later recreation will not rebind a listener for
					// an action that has already run.
					mConfirmMode = ConfirmModalMode.NONE;
				}
			}, false);
		} else if (mConfirmMode == ConfirmModalMode.SUPPLIES) {
			mModalConfirm.setPositiveRes(R.drawable.ring_confirm);
			mModalConfirm.setPositiveListener(new OnClickListener() {
				/* (non-Javadoc)
				 * @see android.view.View.OnClickListener#onClick(android.view.View)
				 */
				@Override
				public void onClick(final View v) {
					if (SettingsManager.playSounds()) {
						SoundManager.playSound(SoundManager.SOUND_UI_TOUCH);
					}
					ActivityFactory.getTracker().send(new HitBuilders.EventBuilder().setCategory(ActivityFactory.ANALYTICS_CATEGORY_SUPPLIES).setAction("button").setLabel("confirm").build());
					doSupplies();
					mModalConfirm.dismiss();
					mConfirmMode = ConfirmModalMode.NONE;
				}
			}, false);
		} else if (mConfirmMode == ConfirmModalMode.RESTART) {
			mModalConfirm.setPositiveRes(R.drawable.ring_confirm_long);
			mModalConfirm.setPositiveListener(new OnClickListener() {
				/* (non-Javadoc)
				 * @see android.view.View.OnClickListener#onClick(android.view.View)
				 */
				@Override
				public void onClick(final View v) {
					if (SettingsManager.playSounds()) {
						SoundManager.playSound(SoundManager.SOUND_UI_TOUCH);
					}
					// The restart is handed to the factory as an event rather than performed here.
					ActivityFactory.getFactory().postEvent(new EventRestart());
					mModalConfirm.dismiss();
					mConfirmMode = ConfirmModalMode.NONE;
				}
			}, true);
		}
	}
	
	/**
	 * Shows an error modal.
	 * Modal displays some text and waits for confirmation.
	 * @param title Title of the modal.
	 * @param text Text of the modal.
	 */
	private void showError(final String title, final String text) {
		// Unlike the confirm modal, this one is added without a tag, so onCreate does not recover
		// it after recreation.
		if (mModalAlert == null) {
			mModalAlert = new FragmentModal(title, text, FragmentModal.Mode.ALERT_DISMISS);
		} else {
			mModalAlert.set(title, text, FragmentModal.Mode.ALERT_DISMISS);
		}
		// Show modal
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.add(mRootView.getId(), mModalAlert);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();
	}

	/* (non-Javadoc)
	 * @see com.ixvavik.factory.TabFragment#onBackPressed()
	 */
	@Override
	public boolean onBackPressed() {
		// The base class gets the first chance to consume Back. After that, the error modal is
		// closed before the confirm modal, and false lets the activity handle the key.
		if (super.onBackPressed()) {
			return true;
		} else {
			if ((mModalAlert != null) && mModalAlert.isVisible()) {
				mModalAlert.dismiss();
				return true;
			} else if ((mModalConfirm != null) && mModalConfirm.isVisible()) {
				mModalConfirm.dismiss();
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Get the program version name.
	 * 
	 * @return the program version
	 */
	private static String getVersionName(final Context context) {
		String version;
		try {
			// Reads the version name from this package's PackageInfo; the only failure handled is
			// a missing package, which returns "<?>".
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			version = "<?>";
		}
		return version;
	}
	
	/**
	 * Uses the timestamp of the classes.dex entry inside the installed APK at sourceDir as the
	 * build date. It is formatted as short date and time in the default locale, and "<?>" is
	 * returned if the package or the archive cannot be read.
	 */
	private static String getBuildDate(final Context context) {
		String buildDate;
		try {
			ApplicationInfo aInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			ZipFile zf = new ZipFile(aInfo.sourceDir);
			ZipEntry ze = zf.getEntry("classes.dex");
			DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, Locale.getDefault());
			buildDate = dateFormat.format(new Date(ze.getTime()));
			zf.close();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			buildDate = "<?>";
		} catch (IOException e) {
			e.printStackTrace();
			buildDate = "<?>";
		}
		return buildDate;
	} 
	
	/**
	 * Starts the purchase of a bailout.
	 */
	private void doBailout() {
		final IAPHandler iap = ActivityFactory.getActivity().getIAP();
		// Starts an asynchronous purchase of product bailout_0. The result arrives in the IAP
		// listener, which only reports failures.
		iap.startPurchaseAsync("bailout_0", "bailout_from_game_fragment");
	}
	
	/**
	 * Starts the purchase of a supply drop.
	 */
	private void doSupplies() {
		final IAPHandler iap = ActivityFactory.getActivity().getIAP();
		// Starts an asynchronous purchase of product supply_drop0; as with the bailout, only
		// failures are surfaced in this fragment.
		iap.startPurchaseAsync("supply_drop0", "supplies_from_game_fragment");
	}
}
