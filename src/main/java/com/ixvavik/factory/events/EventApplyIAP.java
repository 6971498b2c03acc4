/*
 * Queued request that, when run, passes a stored sku and purchase key to the factory's applyIAP.
 */
package com.ixvavik.factory.events;

import com.ixvavik.factory.ActivityFactory;

public class EventApplyIAP extends Event {

    private final String mSku;
    private final String mPurchaseKey;

    public EventApplyIAP(String sku, String purchaseKey) {
        mSku = sku;
        mPurchaseKey = purchaseKey;
    }

    @Override
    public void go() {
        ActivityFactory.getFactory().applyIAP(mSku, mPurchaseKey);
    }

    /**
     * Always returns false, so this event never compares equal to any other event, itself
     * included.
     */
    @Override
    public boolean equals(Object other) {
        return false;
    }
}
