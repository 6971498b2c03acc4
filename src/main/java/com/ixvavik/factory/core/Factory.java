/*
 * Central game model that owns the eight managers, the update loop and two event queues, and saves
 * and restores all of them. The constructor builds these objects, but onCreate must run next: it
 * loads item data into ManagerItems before the other managers read from it, registers statistics,
 * and only then starts the loop. Each update advances game time, drains the game queue, updates
 * the managers in a fixed order, hands the UI queue to the supplied executor, and counts down to
 * an autosave. Both queues are ConcurrentLinkedQueue, so posting needs no outside locking.
 */
package com.ixvavik.factory.core;

import android.content.Context;

import com.ixvavik.factory.ActivityFactory;
import com.ixvavik.factory.SettingsManager;
import com.ixvavik.factory.SoundManager;
import com.ixvavik.factory.events.Event;
import com.ixvavik.factory.events.EventBusExecuter;
import com.ixvavik.factory.events.EventBusUtils;
import com.ixvavik.factory.items.Subscribable;
import com.ixvavik.factory.items.Subscriber;
import com.ixvavik.factory.items.SubscriptonUtil;
import com.ixvavik.saveable.Save;
import com.ixvavik.saveable.Saveable;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Factory implements EventBusExecuter, Saveable, Subscribable {
	
	/**
	 * In seconds; mAutosaveTimer counts down in milliseconds, the same unit as updateDelta.
	 */
	private static final int AUTOSAVE_INTERVAL_S = 30;
	
	//Subscription keys
	public static final String SUBSCRIBER_KEY_GAME_NUMBER = "gameNumber";
	public static final String SUBSCRIBER_KEY_GAME_TIME = "gameTime";
	
	// Pass-around
	private final UpdateLoop mUpdater;
	/**
	 * remove drops only the first matching entry, so a subscriber added twice stays once.
	 */
	private final ArrayList<Subscriber> mSubscribers = new ArrayList<Subscriber>();
	/**
	 * Factory never drains mEventBusUI itself; update passes the whole queue to this executor each
	 * tick.
	 */
	private final EventBusExecuter mUIExecutor;
		
	// Data
	private int mGameNumber;
	private long mGameTimeTotal;
	private boolean mDidIAP;
	
	// Managers	
	private final ManagerFinance mManagerFinance;
	private final ManagerItems mManagerItems;
	private final ManagerStats mManagerStats;
	private final ManagerSupply mManagerSupply;
	private final ManagerManufacturing mManagerManufacturing;
	private final ManagerInventory mManagerInventory;
	private final ManagerSales mManagerSales;
	private final ManagerAutomation mManagerAutomation;

	// Timers
	private int mAutosaveTimer = AUTOSAVE_INTERVAL_S * 1000;
	
	// Events
	private final ConcurrentLinkedQueue<Event> mEventBus = new ConcurrentLinkedQueue<Event>();
	private final ConcurrentLinkedQueue<Event> mEventBusUI = new ConcurrentLinkedQueue<Event>();

	public Factory(EventBusExecuter uiExecutor){
		mUIExecutor = uiExecutor;
		
		mUpdater = new UpdateLoop(this);
		
		mManagerFinance = new ManagerFinance();
		mManagerItems = new ManagerItems();
		mManagerStats = new ManagerStats();
		mManagerSupply = new ManagerSupply();
		mManagerManufacturing = new ManagerManufacturing();
		mManagerInventory = new ManagerInventory();
		mManagerSales = new ManagerSales();
		mManagerAutomation = new ManagerAutomation();
	}

	// primary lifecycle hook, non game-loop
	public void onCreate(Context context, int gameNumber){
		mGameNumber = gameNumber;
		
		// Setup all of our manager data
		mManagerItems.loadItems(context);
		// Each of these reads from mManagerItems, which the call above fills, so this order must
		// hold.
		mManagerSupply.loadItems(mManagerItems);
		mManagerManufacturing.loadItems(mManagerItems);
		mManagerInventory.loadItems(mManagerItems);
		mManagerAutomation.loadItems(mManagerItems);
		
		mManagerStats.put(ManagerStats.KEY_BUILD_STEPS, new StatisticBuildSteps());
		mManagerStats.put(ManagerStats.KEY_BALANCE, new StatisticBalance());
		
		// Called last, so the loop starts only after all managers have data and statistics.
		mUpdater.onCreate();
	}

	/**
	 * Own fields go directly under scope, and each manager goes under scope extended by its field
	 * name, so changing these key strings makes older saves unreadable.
	 */
	public void addToSave(Save save, String scope) {
		save.put(scope, "mGameNumber", mGameNumber);
		save.put(scope, "mGameTimeTotal", mGameTimeTotal);
		save.put(scope, "mDidIAP", mDidIAP);
		
		mManagerFinance.addToSave(save, Save.extendScope(scope, "mManagerFinance"));
		mManagerItems.addToSave(save, Save.extendScope(scope, "mManagerItems"));
		mManagerStats.addToSave(save, Save.extendScope(scope, "mManagerStats"));
		mManagerSupply.addToSave(save, Save.extendScope(scope, "mManagerSupply"));
		mManagerManufacturing.addToSave(save, Save.extendScope(scope, "mManagerManufacturing"));
		mManagerInventory.addToSave(save, Save.extendScope(scope, "mManagerInventory"));
		mManagerSales.addToSave(save, Save.extendScope(scope, "mManagerSales"));
		mManagerAutomation.addToSave(save, Save.extendScope(scope, "mManagerAutomation"));
	}

	/**
	 * Managers restore first and the own fields last. Going through the setters also notifies
	 * subscribers and game services; for example, restoring 125000 ms while the current value is 0
	 * crosses a second boundary, so onTimePassed(0, 125000) fires. mDidIAP is assigned directly
	 * and notifies no one.
	 */
	public void restoreFromSave(Save save, String scope) {
		mManagerFinance.restoreFromSave(save, Save.extendScope(scope, "mManagerFinance"));
		mManagerItems.restoreFromSave(save, Save.extendScope(scope, "mManagerItems"));
		mManagerStats.restoreFromSave(save, Save.extendScope(scope, "mManagerStats"));
		mManagerSupply.restoreFromSave(save, Save.extendScope(scope, "mManagerSupply"));
		mManagerManufacturing.restoreFromSave(save, Save.extendScope(scope, "mManagerManufacturing"));
		mManagerInventory.restoreFromSave(save, Save.extendScope(scope, "mManagerInventory"));
		mManagerSales.restoreFromSave(save, Save.extendScope(scope, "mManagerSales"));
		mManagerAutomation.restoreFromSave(save, Save.extendScope(scope, "mManagerAutomation"));
		
		setGameNumber(save.getInt(scope, "mGameNumber"));
		setGameTimeTotal(save.getLong(scope, "mGameTimeTotal"), 0);
		mDidIAP = save.getBoolean(scope, "mDidIAP");
	}
	
	// Subscribable
	public void addSubscriber(Subscriber subscriber){
		mSubscribers.add(subscriber);
	}

	public void removeSubscriber(Subscriber subscriber){
		mSubscribers.remove(subscriber);
	}
	
	/**
	 * Passes this Factory as the source, so a subscriber can tell which Subscribable changed.
	 */
	public void notifySubscribersChange(String key){
		SubscriptonUtil.notifyChange(mSubscribers, this, key);
	}
	
	public void notifySubscribersError(ErrorCode errorCode){
		SubscriptonUtil.notifyError(mSubscribers, this, errorCode);
	}
	
	public void setGameNumber(int gameNumber){
		mGameNumber = gameNumber;
		notifySubscribersChange(SUBSCRIBER_KEY_GAME_NUMBER);
	}
	public int getGameNumber(){
		return mGameNumber;
	}
	
	/**
	 * The new total is currentValue + updateDelta, and notices fire only when the whole-second
	 * count changes. From 1950 with delta 100 you get 2050, and 1 != 2, so both fire. From 2050
	 * with delta 100 you get 2150, both in second 2, so nothing fires.
	 */
	public void setGameTimeTotal(long currentValue, int updateDelta){
		long old = mGameTimeTotal;
		mGameTimeTotal = currentValue + updateDelta;
		
		if(old / 1000 != mGameTimeTotal / 1000){
			notifySubscribersChange(SUBSCRIBER_KEY_GAME_TIME);
			ActivityFactory.getActivity().getGameServices().onTimePassed(old, mGameTimeTotal);
		}
	}

	public long getGameTimeTotal(){
		return mGameTimeTotal;
	}
	
	// Managers
	public ManagerFinance getManagerFinance(){
		return mManagerFinance;
	}
	public ManagerItems getManagerItems(){
		return mManagerItems;
	}
	public ManagerStats getManagerStats(){
		return mManagerStats;
	}
	public ManagerSupply getManagerSupply(){
		return mManagerSupply;
	}
	public ManagerManufacturing getManagerManufacturing(){
		return mManagerManufacturing;
	}
	public ManagerInventory getManagerInventory(){
		return mManagerInventory;
	}
	public ManagerSales getManagerSales(){
		return mManagerSales;
	}
	public ManagerAutomation getManagerAutomation(){
		return mManagerAutomation;
	}

	// Lifecycle hooks (*not* create, see onCreate for that) 	
	public void onResume(){
		mUpdater.onResume();
	}
	
	public void onPause(){
		mUpdater.onPause();
	}

	public void onStart(){
		mUpdater.onStart();
	}
	
	public void onStop(){
		mUpdater.onStop();
	}
	
	/**
	 * Events still pending are discarded without being run.
	 */
	public void onDestroy(){
		mUpdater.onDestroy();
		mEventBus.clear();
		mEventBusUI.clear();
	}
	
	// Events
	public void postEvent(Event event){
		mEventBus.add(event);
	}
	
	public void postEventUI(Event event){
		mEventBusUI.add(event);
	}
	
	// Updater / Game Loop
	public void update(int updateDelta) {
		setGameTimeTotal(mGameTimeTotal, updateDelta);
		execute(mEventBus);
		updateManagers(updateDelta);
		mUIExecutor.execute(mEventBusUI);
		
		mAutosaveTimer -= updateDelta;
		// The check is < 0, so the autosave fires on the first tick after the period has fully
		// passed. Overshoot is dropped: with the timer at 20 and a delta of 50, it goes to -30 and
		// resets to 30000.
		if(mAutosaveTimer < 0){
			mAutosaveTimer = AUTOSAVE_INTERVAL_S * 1000;
			ActivityFactory.getActivity().autosaveAsync();
		}
	}
	
	// Privates
	private void updateManagers(int updateDelta){
		// ManagerItems is updated first, ahead of the managers that loaded their items from it.
		mManagerItems.update(updateDelta);
		mManagerFinance.update(updateDelta);
		mManagerStats.update(updateDelta);
		mManagerSupply.update(updateDelta);
		mManagerManufacturing.update(updateDelta);
		mManagerInventory.update(updateDelta);
		mManagerSales.update(updateDelta);
		mManagerAutomation.update(updateDelta);
	}

	/**
	 * An unrecognised sku grants nothing, but mDidIAP is still set.
	 */
	public void applyIAP(String sku, String purchaseKey){
		
		if(sku.equals("bailout_0"))
			applyBailout();
		else if(sku.equals("supply_drop0"))
			applySupplies();
		
		mDidIAP = true;
	}
	
	public boolean didIAP(){
		return mDidIAP;
	}
	
	/**
	 * Saves right away instead of waiting for the autosave timer, so the grant is stored promptly.
	 */
	public void applyBailout(){

		if(SettingsManager.playSounds()){
			SoundManager.playSound(SoundManager.SOUND_MONEY);
		}
					
		mManagerFinance.applyBailout();

		ActivityFactory.getActivity().autosaveAsync();
	}

	public void applySupplies(){
				
		if(SettingsManager.playSounds()){
			SoundManager.playSound(SoundManager.SOUND_ORDER_CREATE);
		}

		mManagerSupply.applySupplies();
		
		ActivityFactory.getActivity().autosaveAsync();
	}
	
	
	// Interface Implementations
	@Override
	public void execute(ConcurrentLinkedQueue<Event> eventBus) {
		EventBusUtils.loopBus(eventBus);
	}
}
