// Stand-in for the Play Games sample's BaseGameActivity (basegameutils), which no registry serves: a
// FragmentActivity holding a GameHelper, started with the activity, that reports sign-in results to
// onSignInSucceeded / onSignInFailed.
package com.google.example.games.basegameutils;

import android.support.v4.app.FragmentActivity;

public abstract class BaseGameActivity extends FragmentActivity {

    private GameHelper mHelper;

    public GameHelper getGameHelper() {
        if (mHelper == null) {
            mHelper = new GameHelper(this);
        }
        return mHelper;
    }

    /**
     * Unlike the sample's activity, onStop and onActivityResult are not passed on to the helper.
     */
    @Override
    protected void onStart() {
        super.onStart();
        getGameHelper().onStart();
    }

    public abstract void onSignInFailed();

    public abstract void onSignInSucceeded();
}
