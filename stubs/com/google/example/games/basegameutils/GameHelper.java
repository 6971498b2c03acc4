// Stand-in for the Play Games sample's GameHelper (basegameutils), which no registry serves. Sign-in
// services are not rebuilt: signing in always succeeds. It signs the player in when asked, or on the
// activity's start when connect-on-start is set; like a real sign-in this finishes later on the main
// thread, where it calls the activity's onSignInSucceeded. disconnect signs out.
package com.google.example.games.basegameutils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {

    private static final String TAG = "GameHelper";

    private final BaseGameActivity mActivity;
    private final GoogleApiClient mClient = new GoogleApiClient();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnectOnStart;
    private boolean mConnecting;
    private boolean mDebugLog;

    private final Runnable mFinishSignIn = new Runnable() {
        @Override
        public void run() {
            mConnecting = false;
            mClient.connect();
            debugLog("signed in");
            mActivity.onSignInSucceeded();
        }
    };

    public GameHelper(BaseGameActivity activity) {
        mActivity = activity;
    }

    public void enableDebugLog(boolean enabled) {
        mDebugLog = enabled;
    }

    public void setConnectOnStart(boolean connectOnStart) {
        mConnectOnStart = connectOnStart;
    }

    public boolean isSignedIn() {
        return mClient.isConnected();
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public GoogleApiClient getApiClient() {
        return mClient;
    }

    public void beginUserInitiatedSignIn() {
        debugLog("user sign-in");
        connect();
    }

    public void disconnect() {
        mHandler.removeCallbacks(mFinishSignIn);
        mConnecting = false;
        mClient.disconnect();
        debugLog("signed out");
    }

    /**
     * There is no onStop here, so the player stays signed in after the activity stops; the
     * sample's helper disconnects on stop.
     */
    void onStart() {
        if (mConnectOnStart && !isSignedIn()) {
            debugLog("sign-in on start");
            connect();
        }
    }

    private void connect() {
        if (!mConnecting) {
            mConnecting = true;
            mHandler.post(mFinishSignIn);
        }
    }

    private void debugLog(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }
}
