/*
 * Holds a supply item's pending purchase amount next to the base item state, saves and restores it
 * with the item, and tells subscribers when it changes.
 */
package com.ixvavik.factory.items;

import com.ixvavik.saveable.Save;

public class ItemSupply extends Item implements Purchasable, Sellable {
    public static final String SUBSCRIBER_KEY_PURCHASE_AMOUNT = "purchaseAmount";
    private int mPurchaseAmount = 0;

    public ItemSupply(final int id, final String name, final int count, final int max, final float cost, final float value) {
        // Supply items always have TYPE_SUPPLY and are never retail.
        super(id, TYPE_SUPPLY, name, count, max, cost, value, false);
    }

    @Override
    public void addToSave(Save save, String scope) {
        super.addToSave(save, scope);
        save.put(scope, "mPurchaseAmount", mPurchaseAmount);
    }

    @Override
    public void restoreFromSave(Save save, String scope) {
        super.restoreFromSave(save, scope);
        mPurchaseAmount = save.getInt(scope, "mPurchaseAmount");
    }

    public int getPurchaseAmount() {
        return mPurchaseAmount;
    }

    // purchase amount is limited to the empty spots left below max count
    public void setPurchaseAmount(final int amount) {
        int newAmount = amount;
        if ((getCount() + newAmount) > getMaxCount()) {
            // Caps the request at the free space; e.g. count 8, max 10, request 5 gives 2.
            newAmount = getMaxCount() - getCount();
        }

        // Skips notification when the capped amount is unchanged, so repeated equal requests raise
        // no events.
        if (mPurchaseAmount == newAmount) return;

        mPurchaseAmount = newAmount;
        notifySubscribersChange(SUBSCRIBER_KEY_PURCHASE_AMOUNT);
    }

    @Override
    public String toString() {
        return super.toString() + " // Supply[amount: " + mPurchaseAmount + "]";
    }
}
