/*
 * Holds the product items and a running count of completed builds, and passes build events on to
 * subscribers. loadItems must run after ManagerItems has loaded its items, because it copies the
 * items whose type is in ItemProduct.PRODUCT_TYPES into a typed array that onBuildCompleted walks.
 * Each completed build raises the total through setBuildCompletedTotal, which notifies
 * subscribers, and then every product checks whether that build unlocks it. onItemUnlocked sends
 * subscribers an Announce wrapping the item instead of this manager.
 */
package com.ixvavik.factory.core;

import com.ixvavik.factory.Announce;
import com.ixvavik.factory.items.Item;
import com.ixvavik.factory.items.ItemProduct;
import com.ixvavik.factory.items.Subscribable;
import com.ixvavik.factory.items.Subscriber;
import com.ixvavik.factory.items.SubscriptonUtil;
import com.ixvavik.saveable.Save;
import com.ixvavik.saveable.Saveable;

import java.util.ArrayList;
import java.util.Arrays;

public class ManagerManufacturing extends Manager implements Saveable, Subscribable {

	
	public static final String SUBSCRIBER_KEY_BUILD_STEP = "buildStepItem";
	public static final String SUBSCRIBER_KEY_BUILD_COMPLETED_TOTAL = "buildStepComplete";
	public static final String SUBSCRIBER_KEY_NEW_UNLOCK = "newUnlock";
	
	private final ArrayList<Subscriber> mSubscribers = new ArrayList<Subscriber>();	
	
	private ItemProduct[] mProducts;

	private int mBuildCompletedTotal = 0;

	public void loadItems(ManagerItems managerItems){
		Item[] items = managerItems.getListOfItems(ItemProduct.PRODUCT_TYPES);
		// Arrays.copyOf with ItemProduct[].class makes a typed array and throws
		// ArrayStoreException if any item of the listed types is not an ItemProduct.
		mProducts =   Arrays.copyOf(items, items.length, ItemProduct[].class);	
	}
	
	public ItemProduct[] getProducts(){
		return mProducts;
	}

	@Override
	public void update(int delta) {
		//nothing to do
	}
	
	@Override
	public void addToSave(Save save, String scope) {
		save.put(scope, "mBuildCompletedTotal", mBuildCompletedTotal);
	}
	
	@Override
	public void restoreFromSave(Save save, String scope) {
		// Goes through the setter rather than the field so subscribers also refresh on a restored
		// total.
		setBuildCompletedTotal(save.getInt(scope, "mBuildCompletedTotal"));
	}

	@Override
	public void addSubscriber(Subscriber subscriber) {
		mSubscribers.add(subscriber);
	}

	@Override
	public void removeSubscriber(Subscriber subscriber) {
		mSubscribers.remove(subscriber);
	}

	@Override
	public void notifySubscribersChange(String key) {
		SubscriptonUtil.notifyChange(mSubscribers, this, key);
	}

	@Override
	public void notifySubscribersError(ErrorCode error) {
		SubscriptonUtil.notifyError(mSubscribers, this, error);
	}
	
	public void onBuildStep(ItemProduct itemProduct, int step){
		// Only the key is sent; the item and step are not passed on to subscribers.
		notifySubscribersChange(SUBSCRIBER_KEY_BUILD_STEP);
	}
	
	public void onBuildCompleted(ItemProduct itemCompleted){
		// The total is raised and announced before the unlock checks run, so any unlock
		// announcements come after the total update.
		setBuildCompletedTotal(mBuildCompletedTotal+1);

		//check for new item unlocks
		for ( ItemProduct item : mProducts ){
			item.checkForUnlock(itemCompleted);
		}
	}
	private void setBuildCompletedTotal(int value){
		mBuildCompletedTotal = value;
		notifySubscribersChange(SUBSCRIBER_KEY_BUILD_COMPLETED_TOTAL);
	}
	public int getBuildCompletedTotal(){
		return mBuildCompletedTotal;
	}

	public void onItemUnlocked(Item item, boolean newType) {
		
		// newType picks Mode.TYPE, otherwise Mode.ITEM.
		Announce announce = new Announce(newType ? Announce.Mode.TYPE:Announce.Mode.ITEM, item);
		// The Announce is the notification source, so subscribers reach the unlocked item through
		// it rather than through this manager.
		SubscriptonUtil.notifyChange(mSubscribers, announce, SUBSCRIBER_KEY_NEW_UNLOCK);
	}

}
