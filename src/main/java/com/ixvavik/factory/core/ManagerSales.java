/*
 * Keeps the list of orders sorted by Order's natural ordering and handles order callbacks for
 * state changes, cancels, payments and completion. The list is shared by update, save and the UI,
 * so changes to it lock on mOrders. addOrder and onOrderStateChanged both re-sort and prune, so at
 * most MAX_COMPLETED completed orders stay. Payment adds the order's value to the finance balance
 * and to the all-time sales total, and a cancel returns each ordered count to inventory.
 * restoreFromSave clears the list, rebuilds it order by order from the save, and posts a badge
 * event with the number of SOLD orders.
 */
package com.ixvavik.factory.core;

import com.ixvavik.factory.ActivityFactory;
import com.ixvavik.factory.SettingsManager;
import com.ixvavik.factory.SoundManager;
import com.ixvavik.factory.events.EventBadging;
import com.ixvavik.factory.items.Item;
import com.ixvavik.factory.items.ItemProduct;
import com.ixvavik.factory.items.Order;
import com.ixvavik.factory.items.Subscribable;
import com.ixvavik.factory.items.Subscriber;
import com.ixvavik.factory.items.SubscriptonUtil;
import com.ixvavik.saveable.Save;
import com.ixvavik.saveable.Saveable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ManagerSales extends Manager implements Subscribable, Saveable {

	/**
	 * pruneCompleted counts COMPLETED orders in sort order; with 12 completed, the first 10 are
	 * kept and the last 2 removed.
	 */
	private static final int MAX_COMPLETED = 10;	//max completed orders to keep

	public static final String SUBSCRIBER_KEY_ADDED = "added";    

	public static final String SUBSCRIBER_KEY_CLEARED = "cleared";
	public static final String SUBSCRIBER_KEY_TOTAL_SALES = "totalSales";
	
	private final ArrayList<Subscriber> mSubscribers = new ArrayList<Subscriber>();	
	
	private double mTotalSales = 0;	//total all time sales
		
	private final ArrayList<Order> mOrders = new ArrayList<Order>();
	/**
	 * update copies the orders here and loops over the copy, so mOrders can change during an
	 * order's update without a ConcurrentModificationException.
	 */
	private final ArrayList<Order> mScratchOrders = new ArrayList<Order>();
	
	/**
	 * adds preset sample orders
	 */
	public void addTestData(){
		// Samples are only added to an empty list, so repeated calls do not duplicate them.
		if ( mOrders.size() == 0 ){
			// The indices go up to 22, so at least 23 product items must exist or this throws
			// ArrayIndexOutOfBoundsException.
			Item[] items = ActivityFactory.getFactory().getManagerItems().getListOfItems(ItemProduct.PRODUCT_TYPES);
			
			Order o1 = new Order(items);
			o1.setCount(items[0], 1);
			o1.setCount(items[7], 3);
			o1.createOrder();
			addOrder(o1);
			
			Order o2 = new Order(items);
			o2.setCount(items[5], 6);
			o2.createOrder();
			addOrder(o2);
			
			Order o3 = new Order(items);
			o3.setCount(items[2], 25);
			o3.setCount(items[3], 9);
			o3.createOrder();
			addOrder(o3);

			Order o4 = new Order(items);
			o4.setCount(items[18], 17);
			o4.setCount(items[22], 4);
			o4.setCount(items[22], 5);
			o4.setCount(items[21], 3);
			o4.setCount(items[19], 9);
			o4.setCount(items[14], 2);
			o4.onSold();
			addOrder(o4);
						
			Order o5 = new Order(items);
			o5.setCount(items[9], 3);
			o5.collectValue();
			addOrder(o5);
		}
	}

	@Override
	public void addToSave(Save save, String scope) {
		save.put(scope, "mTotalSales", mTotalSales);
		synchronized(mOrders){
			// The count tells restore how many "mOrder" + i scopes to read; i follows the current
			// sort order.
			save.put(scope, "orderCount", mOrders.size());
			
			int i = 0;
			for ( Order order : mOrders ) {
				order.addToSave(save, Save.extendScope(scope, "mOrder" + i));
				i++;
			}
		}
	}

	/**
	 * not thread safe, managers should be in the process of pausing when this is called
	 * 
	 * clears the current orders, notifies subscribers, then rebuilds the orders from the save
	 */
	@Override
	public void restoreFromSave(Save save, String scope){
		// The old orders are cleared and subscribers told before the saved ones are added back,
		// each of which then sends its own ADDED event.
		mTotalSales = save.getDouble(scope, "mTotalSales");
		mOrders.clear();
		
		notifySubscribersChange(SUBSCRIBER_KEY_CLEARED);
		
		Item[] items = ActivityFactory.getFactory().getManagerItems().getListOfItems(ItemProduct.PRODUCT_TYPES);
		
		int orderCount = save.getInt(scope, "orderCount");
		for ( int i = 0; i < orderCount; i++ ){
			// Each order is rebuilt over the same product item array and goes through addOrder, so
			// every insertion sorts and prunes.
			Order order = new Order(items);
			order.restoreFromSave(save, Save.extendScope(scope, "mOrder" + i));
			addOrder(order);
		}
		
		Collections.sort(mOrders);
		
		//update the badge with the count of sold orders
		ActivityFactory.getFactory().postEventUI(new EventBadging(ActivityFactory.TAB_INDEX_SALES, getCountByState(Order.State.SOLD)));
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

	/**
	 * Sends an ADDED event for every order already in the list, so a subscriber can catch up with
	 * existing orders.
	 */
	public void notifySubscribersAllAdded() {
		synchronized(mOrders){
			for ( Order order : mOrders ) SubscriptonUtil.notify(mSubscribers, order, Subscriber.EventType.CHANGE, SUBSCRIBER_KEY_ADDED);
		}
	}
	
	
	public double getTotalSales(){
		return mTotalSales;
	}
	
	public ArrayList<Order> getOrders(){
		// Returns the live list itself, the same object the manager locks on.
		return mOrders;
	}

	public void addOrder(Order order){
		synchronized(mOrders){
			mOrders.add(order);
			Collections.sort(mOrders);
		}
		// The notification is sent outside the lock and before pruning, so an added completed
		// order past the limit gets ADDED and then REMOVED.
		SubscriptonUtil.notify(mSubscribers, order, Subscriber.EventType.CHANGE, SUBSCRIBER_KEY_ADDED);
		pruneCompleted();
	}
	
	private int getCountByState(Order.State state){
		int count=0;
		synchronized(mOrders){
			for ( Order order : mOrders ){
				if ( order.getState() == state ) count++;
			}
		}
		return count;
	}


	public void onOrderStateChanged(Order order){
		synchronized(mOrders){
			Collections.sort(mOrders);
		}
		pruneCompleted();
		// The badge count is recomputed over the whole list on each state change.
		ActivityFactory.getFactory().postEventUI(new EventBadging(ActivityFactory.TAB_INDEX_SALES, getCountByState(Order.State.SOLD)));
	}
	
	/**
	 * frees up items back to inventory
	 */
	public void onOrderCanceled(Order order){
		
		ManagerItems managerItems = ActivityFactory.getFactory().getManagerItems();
		
		// counts and ids are parallel arrays; a count of 3 on an item that holds 2 puts it back to
		// 5.
		int[] counts = order.getCounts();
		int[] ids = order.getIDs();
		//for canceling an order, not the same as order failed
		for ( int i=0; i<counts.length; i++ ){
			if ( counts[i] == 0) continue;

			Item item = managerItems.getItemByID(ids[i]);
			item.setCount(item.getCount()+counts[i]);
		}

		// Subscribers hear REMOVED before the order leaves the list.
		order.notifySubscribersChange(Order.SUBSCRIBER_KEY_REMOVED);
		
		synchronized(mOrders){
			mOrders.remove(order);
		}
		
		if ( SettingsManager.playSounds() )	SoundManager.playSound(SoundManager.SOUND_UI_TOUCH);
	}
	
	public void onOrderPaid(Order order){
		//distribute the funds
		ActivityFactory.getFactory().getManagerFinance().adjustBalance(order.getTotalValue());

		//add sale in for stats
		mTotalSales += order.getTotalValue();		
		notifySubscribersChange(SUBSCRIBER_KEY_TOTAL_SALES);

		if (SettingsManager.playSounds())	SoundManager.playSound(SoundManager.SOUND_MONEY);
		
		//first collected sale ends the tutorial, then update items
		if ( !SettingsManager.isTutorialComplete() ) {
			// The flag is set before items are told, so onTutorialOver runs only on the first paid
			// order.
			SettingsManager.setTutorialComplete();
			
			Item[] items = ActivityFactory.getFactory().getManagerItems().getItems();
			for ( Item item : items ) item.onTutorialOver(false);
		}
		
		// The previous total is derived by subtraction: after a 50 sale bringing the total to 150,
		// this passes 100 and 150.
		ActivityFactory.getActivity().getGameServices().onSaleCollected(mTotalSales - order.getTotalValue(), mTotalSales);
		
	}
	
	public void onOrderCompleted(Order order){
		synchronized(mOrders){
			// Unlike a cancel, removal happens before the REMOVED notification and no counts go
			// back to inventory.
			mOrders.remove(order);
		}
		order.notifySubscribersChange(Order.SUBSCRIBER_KEY_REMOVED);

		if ( SettingsManager.playSounds() )	SoundManager.playSound(SoundManager.SOUND_UI_TOUCH);
	}
	
	@Override
	public void update(int delta) {
		synchronized(mOrders){
			mScratchOrders.clear();
			mScratchOrders.addAll(mOrders);
			
			for ( Order order : mScratchOrders ) order.update(delta);
		}
	}
	
	/**
	 * keeps the first MAX_COMPLETED completed orders in sorted order and removes the rest
	 */
	private void pruneCompleted(){
		//check completed orders
		synchronized(mOrders){
			// Iterator.remove lets orders be dropped during the loop; since the list is sorted,
			// which completed orders survive depends on Order's ordering.
			Iterator<Order> itr = mOrders.iterator();
			int completedCount = 0;
			while( itr.hasNext() ) {
				Order order = itr.next();

				if ( order.getState() == Order.State.COMPLETED ){
					if ( completedCount < MAX_COMPLETED )	completedCount++;
					else {
						order.notifySubscribersChange(Order.SUBSCRIBER_KEY_REMOVED);
						itr.remove();
					}
				}
			}
		}
	}
}
