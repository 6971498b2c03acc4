// Stand-in for the Play store's billing service, which can't be had here (billing is not rebuilt). It
// answers as a store whose player has not paid: a buy intent opens a purchase screen that nothing
// completes. Only a test's own call, completePurchase, makes a purchase paid; it is then owned until
// consumed. The state belongs to this instance.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StoreStandIn extends IInAppBillingService.Stub {

    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final String EXTRA_SKU = "sku";
    public static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";

    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    private static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
    private static final int RESPONSE_ITEM_NOT_OWNED = 8;

    private static final String TYPE_INAPP = "inapp";
    private static final String SIGNATURE = ""; //!< the stand-in has no store key, and the app checks no signature

    private final Context mContext;
    private final Map<String, String> mBuyPayloads = new LinkedHashMap<String, String>(); //!< sku to the payload of its last buy intent
    private final Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>(); //!< purchase token to purchase data
    private int mTokenCount;

    public StoreStandIn(Context context) {
        mContext = context;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Subscriptions ("subs") get BILLING_UNAVAILABLE here, whereas the store reports them as
        // supported where it offers them.
        return TYPE_INAPP.equals(type) ? RESPONSE_OK : RESPONSE_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (findOwned(sku) != null) {
            bundle.putInt("RESPONSE_CODE", RESPONSE_ITEM_ALREADY_OWNED);
            return bundle;
        }
        mBuyPayloads.put(sku, developerPayload);

        Intent purchaseScreen = new Intent(ACTION_PURCHASE);
        purchaseScreen.putExtra(EXTRA_SKU, sku);
        purchaseScreen.putExtra(EXTRA_DEVELOPER_PAYLOAD, developerPayload);
        bundle.putInt("RESPONSE_CODE", RESPONSE_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchaseScreen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        // The type and continuation token are ignored: every owned purchase comes back in one
        // page, while the store filters by type and pages with INAPP_CONTINUATION_TOKEN.
        for (JSONObject purchase : mOwned.values()) {
            skus.add(purchase.optString("productId"));
            data.add(purchase.toString());
            signatures.add(SIGNATURE);
        }

        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESPONSE_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return (mOwned.remove(purchaseToken) != null) ? RESPONSE_OK : RESPONSE_ITEM_NOT_OWNED;
    }

    /**
     * Test only: the player pays for sku on the purchase screen. The purchase, carrying the payload of
     * the last buy intent for sku ("" when none was asked for), is owned until consumed.
     * @return The data the purchase screen returns with RESULT_OK.
     */
    public synchronized Intent completePurchase(String sku) {
        if (findOwned(sku) != null) {
            throw new IllegalStateException(sku + " is already owned");
        }
        String payload = mBuyPayloads.containsKey(sku) ? mBuyPayloads.get(sku) : "";
        String token = "token-" + (++mTokenCount);

        // The store's purchase data also carries orderId, packageName, purchaseTime and
        // purchaseState; only these three fields are set here.
        JSONObject purchase = new JSONObject();
        try {
            purchase.put("productId", sku);
            purchase.put("developerPayload", payload);
            purchase.put("purchaseToken", token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mOwned.put(token, purchase);

        Intent data = new Intent();
        data.putExtra("RESPONSE_CODE", RESPONSE_OK);
        data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
        data.putExtra("INAPP_DATA_SIGNATURE", SIGNATURE);
        return data;
    }

    private JSONObject findOwned(String sku) {
        for (JSONObject purchase : mOwned.values()) {
            if (sku.equals(purchase.optString("productId"))) {
                return purchase;
            }
        }
        return null;
    }
}
