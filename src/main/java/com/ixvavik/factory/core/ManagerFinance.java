/*
 * Keeps the factory's account balance as an animated value. Its target is the real balance, used
 * by every check, and its display value eases toward that target on each update while subscribers
 * are notified so balance views redraw. Balance changes go through adjustBalance or restore, which
 * only move the target, and update then advances the animation.
 */
package com.ixvavik.factory.core;

import com.ixvavik.factory.items.Item;
import com.ixvavik.factory.items.Subscribable;
import com.ixvavik.factory.items.Subscriber;
import com.ixvavik.factory.items.SubscriptonUtil;
import com.ixvavik.factory.widgets.AnimatedValue;
import com.ixvavik.saveable.Save;
import com.ixvavik.saveable.Saveable;

import java.util.ArrayList;

public class ManagerFinance extends Manager implements Subscribable, Saveable {

    public static final String SUBSCRIBER_KEY_BALANCE = "accountBalance";
    public static final String SUBSCRIBER_KEY_BALANCE_DISPLAY = "accountBalanceDisplay";

    public static final float BAILOUT_AMOUNT = 100;
    private static final int STARTING_AMOUNT = 100;

    public static final float SUPPLIES_VALUE = 398.1f;


    private final ArrayList<Subscriber> mSubscribers = new ArrayList<Subscriber>();
    private final AnimatedValue mAccountBalance = new AnimatedValue(0);


    public ManagerFinance() {
        setAccountBalanceTarget(STARTING_AMOUNT);
    }


    @Override
    public void addToSave(Save save, String scopeExt) {
        // Only the target is saved, so a restored game starts at the true balance rather than a
        // mid-animation display value.
        save.put(scopeExt, "mAccountBalance", mAccountBalance.getValueTarget());
    }

    @Override
    public void restoreFromSave(Save save, String scopeExt) {
        setAccountBalanceTarget(save.getDouble(scopeExt, "mAccountBalance"));
        notifySubscribersChange(SUBSCRIBER_KEY_BALANCE_DISPLAY);
    }


    @Override
    public void update(int delta) {
        // check if animating
        if (mAccountBalance.isAnimating()) {
            mAccountBalance.update(delta);
            // Display subscribers are notified on every animated step, not just once per balance
            // change.
            notifySubscribersChange(SUBSCRIBER_KEY_BALANCE_DISPLAY);
        }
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
    public void notifySubscribersError(ErrorCode errorCode) {
        SubscriptonUtil.notifyError(mSubscribers, this, errorCode);
    }


    public double getAccountBalance() {
        return mAccountBalance.getValueTarget();
    }

    public double getAccountBalanceDisplay() {
        return mAccountBalance.getValueDisplay();
    }


    public boolean isFireSale() {
        // True when the balance is at or below BALANCE_SELL_NON_ESSENTIAL, which is 25.
        return getAccountBalance() <= ManagerAutomation.BALANCE_SELL_NON_ESSENTIAL;
    }


    public boolean canAfford(Item item, int count) {
        return canAfford(item, count, 0);
    }

    public boolean canAfford(Item item, int count, double pendingAccountBalance) {
        // Equivalent to balance >= cost * count - pending, so a positive pending amount counts as
        // money already available; for example, cost 10, count 3 and pending 5 need a balance of
        // at least 25.
        return getAccountBalance() >= -(-item.getCost() * count + pendingAccountBalance);
    }


    public void adjustBalance(double change) {
        setAccountBalanceTarget(getAccountBalance() + change);
    }

    private void setAccountBalanceTarget(double accountBalance) {
        mAccountBalance.setValueTarget(accountBalance);
    }


    public void applyBailout() {
        adjustBalance(BAILOUT_AMOUNT);
    }

}
