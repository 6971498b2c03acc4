/*
 * Wraps the in-app billing service for one Activity. onCreate binds to the service, and the
 * connection callback stores the service stub and tells the listeners whether in-app billing is
 * supported. Purchase, listing and consume each check support first, call the service, and report
 * through the matching listener callback; the Async variants do the same work on a new thread, so
 * listeners may be called off the UI thread. A purchase completes only when the owning Activity
 * forwards its onActivityResult here. Listeners are asked in the order they were added, and one
 * returning true stops the rest from being asked.
 */
package com.ixvavik.factory;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPHandler {

    public static final String SKU_SUPPLIES = "supply_drop0";
    public static final String SKU_BAILOUT = "bailout_0";

    /**
     * Response codes of the billing service; every check in this class compares only against the
     * OK code, so any other code is handled the same way.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Every service call passes API version 3 together with TYPE_IAP, so requests concern one-time
     * in-app products and not subscriptions.
     */
    private static final int API_VERSION = 3;

    private static final String TYPE_IAP = "inapp";

    /**
     * Keys the service uses in the bundles and intents it returns; they must match the service's
     * names exactly, or lookups come back null or 0.
     */
    private static final String BUNDLE_KEY_RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BUNDLE_KEY_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String BUNDLE_KEY_PURCHASE_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String BUNDLE_KEY_PURCHASE_LIST_ITEM = "INAPP_PURCHASE_ITEM_LIST";
    private static final String BUNDLE_KEY_PURCHASE_LIST_DATA = "INAPP_PURCHASE_DATA_LIST";
    private static final String BUNDLE_KEY_PURCHASE_LIST_SIGNATURE = "INAPP_DATA_SIGNATURE_LIST";

    private static final String BUNDLE_KEY_SKU_LIST = "ITEM_ID_LIST";
    private static final String BUNDLE_KEY_DETAIL_LIST = "DETAILS_LIST";

    private static final String BUNDLE_KEY_BUY_INTENT = "BUY_INTENT";

    private final Activity mActivity;
    private final ArrayList<IAPListener> mListeners;

    /**
     * Passed to startIntentSenderForResult so that onActivityResult can pick out the purchase
     * flow's result among the Activity's other results.
     */
    private static final int REQUEST_CODE_PURCHASE = 1001;

    /**
     * Set when the connection is established and cleared when it drops; each operation goes
     * through isSupported, which checks it before any remote call.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConnection;

    /**
     * DISCONNECTED means no service is bound. BINDING_FAILED means bindService refused.
     * NOT_SUPPORTED means the service answered with a non-OK code. FAILURE covers remote, JSON and
     * intent errors. ALREADY_OWNED means no buy intent came back.
     */
    public enum Result {
        DISCONNECTED,
        NOT_SUPPORTED,
        BINDING_FAILED,
        SUCCESS,
        FAILURE,
        ALREADY_OWNED
    }

    /**
     * Each callback returns true to mark the event handled, which keeps the remaining listeners
     * from receiving it; purchaseKey is the developer payload sent with a purchase and read back
     * from the purchase data.
     */
    public interface IAPListener {
        public boolean onServiceResult(Result result);
        public boolean onListResult(String[] skus, String[] purchaseKeys, String[] purchaseTokens, Result result);
        public boolean onPurchaseResult(String sku, String purchaseKey, String purchaseToken, Result result);
        public boolean onConsumeResult(String sku, String purchaseKey, String purchaseToken, Result result);
    }

    public IAPHandler(Activity activity){
        this.mActivity = activity;
        this.mListeners = new ArrayList<IAPListener>();
    }

    /**
     * True only between onServiceConnected and onServiceDisconnected.
     */
    public boolean isConnected() {
        return mService != null ? true : false;
    }

    /**
     * Must run before any other billing call; the service connects asynchronously, so listeners
     * added before this call learn the outcome through onServiceResult.
     */
    public void onCreate() {

        // The explicit package restricts the bind action to the store's own billing service.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        this.mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
                notifyListenersService(Result.DISCONNECTED);
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The stub stays set even when the support check fails, so isConnected stays true
                // and later calls get NOT_SUPPORTED from isSupported rather than DISCONNECTED.
                mService = IInAppBillingService.Stub.asInterface(service);

                try {
                    int response = mService.isBillingSupported(API_VERSION,
                            mActivity.getPackageName(), TYPE_IAP);

                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        notifyListenersService(Result.SUCCESS);
                    } else {
                        notifyListenersService(Result.NOT_SUPPORTED);
                    }
                } catch (RemoteException e) {
                    notifyListenersService(Result.FAILURE);
                }
            }
        };
        // A false return means the bind never started, so no connection callback will follow and
        // the failure has to be reported here.
        if (!this.mActivity.bindService(serviceIntent, this.mServiceConnection, Context.BIND_AUTO_CREATE)) {
            notifyListenersService(Result.BINDING_FAILED);
        }
    }

    /**
     * Asks the service again on every call, so each operation reflects the current support state;
     * when nothing is bound it returns DISCONNECTED without a remote call.
     */
    public Result isSupported() {
        if (!isConnected()) {
            return Result.DISCONNECTED;
        }

        try {
            int response = mService.isBillingSupported(API_VERSION,
                mActivity.getPackageName(), TYPE_IAP);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return Result.NOT_SUPPORTED;
            }

        } catch (RemoteException e) {
            e.printStackTrace();
            return Result.FAILURE;
        }

        return Result.SUCCESS;
    }

    /**
     * Paired with onCreate; it unbinds only while a service is connected.
     */
    public void onDestroy() {
        if (mService != null) {
            mActivity.unbindService(mServiceConnection);
        }
    }

    public void addListener(IAPListener listener) {
        this.mListeners.add(listener);
    }

    /**
     * The first listener returning true ends the loop; the other three notify methods follow the
     * same rule for their own callback.
     */
    private void notifyListenersService(final Result result) {
        for(IAPListener listener : mListeners) {
            if (listener.onServiceResult(result)) {
                break;
            }
        }
    }

    private void notifyListenersList(final String[] skus, final String[] purchaseKeys, final String[] purchaseTokens, final Result result) {
        for(IAPListener listener : mListeners) {
            if (listener.onListResult(skus, purchaseKeys, purchaseTokens, result)) {
                break;
            }
        }
    }

    private void notifyListenersPurchase(final String sku, final String purchaseKey, final String purchaseToken, final Result result) {
        for(IAPListener listener : mListeners) {
            if (listener.onPurchaseResult(sku, purchaseKey, purchaseToken, result)) {
                break;
            }
        }
    }

    private void notifyListenersConsume(final String sku, final String purchaseKey, final String purchaseToken, final Result result) {
        for(IAPListener listener : mListeners) {
            if (listener.onConsumeResult(sku, purchaseKey, purchaseToken, result)) {
                break;
            }
        }
    }

    /**
     * Runs startPurchase on a new thread so the remote calls don't block the caller; the listener
     * is then called on that thread.
     */
    public void startPurchaseAsync(final String sku, final String purchaseKey) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                startPurchase(sku, purchaseKey);
            }
        }).start();
    }

    /**
     * Failures are reported at once through onPurchaseResult, but a successful start only opens
     * the purchase screen, and the final result arrives through onActivityResult. purchaseKey is
     * sent as the developer payload and returns as developerPayload in the purchase data, so
     * listeners can match the two.
     */
    public void startPurchase(String sku, String purchaseKey) {
        Result result = isSupported();

        if (isSupported() != Result.SUCCESS) {
            notifyListenersPurchase(sku, purchaseKey, null, result);
        } else {
            try {
                Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION,
                        mActivity.getPackageName(), sku, TYPE_IAP, purchaseKey);
                // The BUY_INTENT entry holds the PendingIntent that opens the purchase screen.
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUNDLE_KEY_BUY_INTENT);

                if (pendingIntent == null) {
                    // no buy intent is taken to mean the item is already owned
                    notifyListenersPurchase(sku, purchaseKey, null, Result.ALREADY_OWNED);
                } else {
                    // The result returns to the Activity under REQUEST_CODE_PURCHASE; the empty
                    // Intent and the three zeros add no fill-in data and no flags.
                    mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                            REQUEST_CODE_PURCHASE, new Intent(),
                            Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                notifyListenersPurchase(sku, purchaseKey, null, Result.FAILURE);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
                notifyListenersPurchase(sku, purchaseKey, null, Result.FAILURE);
            }
        }
    }

    public void checkForPurchasesAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkForPurchases();
            }
        }).start();
    }

    /**
     * Lists the purchases the service reports as owned as three parallel arrays, where entry i of
     * each array belongs to the same purchase.
     */
    public void checkForPurchases() {
        Result result = isSupported();

        if (isSupported() != Result.SUCCESS) {
            notifyListenersList(null, null, null, result);
        } else {
            try {
                // A null continuation token asks for the list from its beginning.
                Bundle listBundle = mService.getPurchases(API_VERSION,
                        mActivity.getPackageName(), TYPE_IAP, null);

                int response = listBundle.getInt(BUNDLE_KEY_RESPONSE_CODE);
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    ArrayList<String> skus = listBundle.getStringArrayList(BUNDLE_KEY_PURCHASE_LIST_ITEM);
                    ArrayList<String> details = listBundle.getStringArrayList(BUNDLE_KEY_PURCHASE_LIST_DATA);

                    // The arrays are sized from the SKU list but filled by walking the data list,
                    // so both lists must be the same length; with two owned items, indexes 0 and 1
                    // of each array each pair one SKU with its payload and token.
                    String[] sSkus = new String[skus.size()];
                    String[] purchaseKeys = new String[skus.size()];
                    String[] purchaseTokens = new String[skus.size()];

                    ELog.v( "checkForPurchases.size = " + details.size() );

                    for (int i = 0; i < details.size(); ++i) {
                        // Each data entry is a JSON purchase record; if developerPayload or
                        // purchaseToken is missing, getString throws JSONException and the whole
                        // list is reported as FAILURE.
                        JSONObject json = new JSONObject(details.get(i));
                        sSkus[i] = skus.get(i);
                        purchaseKeys[i] = json.getString( "developerPayload" );
                        purchaseTokens[i] = json.getString( "purchaseToken" );
                    }
                    notifyListenersList(sSkus, purchaseKeys, purchaseTokens, Result.SUCCESS);
                    return;
                }

            } catch (RemoteException e) {
                e.printStackTrace();
                notifyListenersList(null, null, null, Result.FAILURE);
            } catch (JSONException e) {
                e.printStackTrace();
                notifyListenersList(null, null, null, Result.FAILURE);
            }
        }
    }

    public void consumePurchaseAsync(final String sku, final String purchaseKey, final String purchaseToken) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                consumePurchase(sku, purchaseKey, purchaseToken);
            }
        }).start();
    }

    /**
     * Consuming uses only purchaseToken; sku and purchaseKey are passed through unchanged so the
     * listener can tell which purchase the result concerns.
     */
    public void consumePurchase(String sku, String purchaseKey, String purchaseToken) {
        Result result = isSupported();

        if (isSupported() != Result.SUCCESS) {
            notifyListenersConsume(sku, purchaseKey, purchaseToken, result);
        } else {
            try {
                int response = mService.consumePurchase(API_VERSION, mActivity.getPackageName(), purchaseToken);

                if (response == BILLING_RESPONSE_RESULT_OK) {
                    notifyListenersConsume(sku, purchaseKey, purchaseToken, Result.SUCCESS);
                } else {
                    notifyListenersConsume(sku, purchaseKey, purchaseToken, Result.FAILURE);
                }

            } catch (RemoteException e) {
                e.printStackTrace();
                notifyListenersConsume(sku, purchaseKey, purchaseToken, Result.FAILURE);
            }
        }
    }

    /**
     * Every Activity result must be forwarded here; it returns true only for the purchase request
     * code, so the Activity knows the result was handled.
     */
    public boolean onActivityResult(int requestCode, int responseCode, Intent data) {
        if (requestCode == REQUEST_CODE_PURCHASE) {

            if (data == null) {
                // With no intent the purchase can't be identified, so the failure is reported with
                // a null sku, key and token.
                notifyListenersPurchase(null, null, null, Result.FAILURE);
                ELog.v( "purchase result, null data" );
            } else {

                int response = data.getIntExtra(BUNDLE_KEY_RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
                String purchaseData = data.getStringExtra(BUNDLE_KEY_PURCHASE_DATA);
                String purchaseSig = data.getStringExtra(BUNDLE_KEY_PURCHASE_SIGNATURE);

                // The product id, payload and token come from the INAPP_PURCHASE_DATA JSON and not
                // from the values given to startPurchase.
                if (responseCode == Activity.RESULT_OK) {
                    try {
                        JSONObject json = new JSONObject(purchaseData);

                        String productId = json.getString("productId");
                        String developerPayload = json.getString("developerPayload");
                        String purchaseToken = json.getString("purchaseToken");

                        notifyListenersPurchase(productId, developerPayload, purchaseToken, Result.SUCCESS);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        notifyListenersPurchase(null, null, null, Result.FAILURE);
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }
}
