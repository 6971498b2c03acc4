/*
 * Exposes every product as inventory and keeps one editable Order over all of them, which callers
 * fill with adjustAmount and submit with createOrder. Each change recomputes the order's totals
 * and sets them as targets on three animated values, and update then eases the displayed values
 * and notifies subscribers under the totals key. loadItems must run before any other call, because
 * the inventory array and the order are created there. Subscribers are registered on both this
 * manager and the current order, and a submitted order hands its subscribers to the fresh order
 * that replaces it.
 */
package com.ixvavik.factory.core;

import com.ixvavik.factory.ActivityFactory;
import com.ixvavik.factory.SettingsManager;
import com.ixvavik.factory.SoundManager;
import com.ixvavik.factory.items.Item;
import com.ixvavik.factory.items.ItemProduct;
import com.ixvavik.factory.items.Order;
import com.ixvavik.factory.items.Subscribable;
import com.ixvavik.factory.items.Subscriber;
import com.ixvavik.factory.items.SubscriptonUtil;
import com.ixvavik.factory.widgets.AnimatedValue;
import com.ixvavik.saveable.Save;
import com.ixvavik.saveable.Saveable;

import java.util.ArrayList;
import java.util.Arrays;

public class ManagerInventory extends Manager implements Subscribable, Saveable {

    public static final String SUBSCRIBER_KEY_NEW = "new";
    public static final String SUBSCRIBER_KEY_TOTALS = "totals";

    private final ArrayList<Subscriber> mSubscribers = new ArrayList<Subscriber>();

    private ItemProduct[] mInventory;
    private Order mOrder;

    private AnimatedValue mTotalCount = new AnimatedValue(0);
    private AnimatedValue mTotalValue = new AnimatedValue(0);
    private AnimatedValue mTotalTime = new AnimatedValue(0);


    public void loadItems(ManagerItems managerItems) {
        // get products
        final Item[] items = managerItems.getListOfItems(ItemProduct.PRODUCT_TYPES);
        mInventory = Arrays.copyOf(items, items.length, ItemProduct[].class);

        // create order with all products
        mOrder = new Order(mInventory);
    }


    @Override
    public void addToSave(Save save, String scopeExt) {
        mOrder.addToSave(save, Save.extendScope(scopeExt, "managerInventory"));
    }

    @Override
    public void restoreFromSave(Save save, String scopeExt) {
        mOrder.restoreFromSave(save, Save.extendScope(scopeExt, "managerInventory"));
        // Totals are recomputed after restore because the animated targets are not saved
        // themselves.
        updateTotals();
    }


    @Override
    public void addSubscriber(Subscriber subscriber) {
        mSubscribers.add(subscriber);
        mOrder.addSubscriber(subscriber);
    }

    @Override
    public void removeSubscriber(Subscriber subscriber) {
        mSubscribers.remove(subscriber);
        mOrder.removeSubscriber(subscriber);
    }

    @Override
    public void notifySubscribersChange(String key) {
        SubscriptonUtil.notifyChange(mSubscribers, this, key);
    }

    @Override
    public void notifySubscribersError(ErrorCode errorCode) {
        SubscriptonUtil.notifyError(mSubscribers, this, errorCode);
    }


    public Order getOrder() {
        return mOrder;
    }

    public ItemProduct[] getInventory() {
        return mInventory;
    }


    public int getTotalCount() {
        return (int) mTotalCount.getValueTarget();
    }

    public int getTotalCountDisplay() {
        return (int) mTotalCount.getValueDisplay();
    }


    public double getTotalValue() {
        return mTotalValue.getValueTarget();
    }

    public double getTotalValueDisplay() {
        return mTotalValue.getValueDisplay();
    }


    public int getTotalTime() {
        return (int) mTotalTime.getValueTarget();
    }

    public int getTotalTimeDisplay() {
        return (int) mTotalTime.getValueDisplay();
    }

    public void createOrder() {
        // An empty order is treated as a programming error and throws, while a non-empty but
        // invalid order only reports MISSING_ITEMS to subscribers.
        if (mOrder.getTotalCount() == 0)
            throw new RuntimeException("Order has no items");
        else if (mOrder.isValid()) {
            // order
            mOrder.createOrder();

            // send to sales manager
            final ManagerSales managerSales = ActivityFactory.getFactory().getManagerSales();
            managerSales.addOrder(mOrder);

            // create new order and transfer subscribers
            final Order oldOrder = mOrder;
            final Order newOrder = new Order(mInventory);
            // Loops over a copy of the subscriber list so that removing each one from the old
            // order does not alter the collection being iterated.
            for (Subscriber subscriber : new ArrayList<Subscriber>(mOrder.getSubscribers())) {
                mOrder.removeSubscriber(subscriber);
                newOrder.addSubscriber(subscriber);
            }
            mOrder = newOrder;
            // A null key signals a general change on the new order, and the submitted order is
            // passed to the item-count notification.
            mOrder.notifySubscribersChange(null);
            mOrder.notifySubscribersItemCount(oldOrder);

            // reset totals
            updateTotals();

            // notify subscribers
            notifySubscribersChange(SUBSCRIBER_KEY_NEW);
            if (SettingsManager.playSounds())
                SoundManager.playSound(SoundManager.SOUND_ORDER_CREATE);
        } else
            notifySubscribersError(ErrorCode.MISSING_ITEMS);
    }


    /**
     * Clamps the new amount to between zero and the item's inventory count, and returns true only
     * when that changes the order. For example, with 4 in stock and 3 ordered, an adjustment of +3
     * clamps to 4 and returns true, while 0 ordered with -1 stays 0 and returns false.
     */
    public boolean adjustAmount(Item item, int adjustment) {
        // new amount starts at current amount
        boolean success = false;
        int amount = mOrder.getCount(item);
        int newAmount = amount + adjustment;

        // don't let the amount fall below zero
        newAmount = Math.max(0, newAmount);

        // don't let the amount exceed the count in inventory
        if (newAmount > item.getCount())
            newAmount = item.getCount();

        // set amount if updated
        if (amount != newAmount) {
            mOrder.setCount(item, newAmount);
            updateTotals();
            success = true;
        }

        return success;
    }


    /**
     * The order's own totals must be refreshed before they are read as animation targets.
     */
    private void updateTotals() {
        // update order totals
        mOrder.updateTotals();

        // update target values
        mTotalCount.setValueTarget(mOrder.getTotalCount());
        mTotalValue.setValueTarget(mOrder.getTotalValue());
        mTotalTime.setValueTarget(mOrder.getTotalTime());
    }


    @Override
    public void update(int delta) {
        // updated subscribers about added and removed totals
        boolean updated = false;

        // Count and time are shown as ints, so they notify only when the truncated display
        // changes; value is a double and notifies on any animated step.
        if (mTotalCount.isAnimating()) {
            int start = getTotalCountDisplay();
            mTotalCount.update(delta);
            if (start != getTotalCountDisplay())
                updated = true;
        }
        if (mTotalValue.isAnimating()) {
            mTotalValue.update(delta);
            updated = true;
        }
        if (mTotalTime.isAnimating()) {
            int start = getTotalTimeDisplay();
            mTotalTime.update(delta);
            if (start != getTotalTimeDisplay())
                updated = true;
        }

        // notify subscribers of updated totals
        if (updated)
            notifySubscribersChange(SUBSCRIBER_KEY_TOTALS);
    }


}
