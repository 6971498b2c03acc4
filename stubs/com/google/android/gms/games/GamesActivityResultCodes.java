// Stand-in for Google Play Games' GamesActivityResultCodes (Play services), which no registry serves:
// the result a Play Games screen gives when the player must sign in again.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {

    public static final int RESULT_RECONNECT_REQUIRED = 10001;

    private GamesActivityResultCodes() {
    }
}
