// Stand-in for Google Play Games' Games entry point (Play services), which no registry serves. The
// calls record into the client (the stand-in service of one player) and need the player signed in;
// the screens are plain intents naming the service screen they stand for.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {

    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";

    public static final AchievementsApi Achievements = new AchievementsApi();
    public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();

    private Games() {
    }

    public static void setGravityForPopups(GoogleApiClient client, int gravity) {
        checkSignedIn(client).setGravityForPopups(gravity);
    }

    private static GoogleApiClient checkSignedIn(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("Play Games call while the player is not signed in");
        }
        return client;
    }

    public static class AchievementsApi {

        public void unlock(GoogleApiClient client, String id) {
            checkSignedIn(client).unlockAchievement(id);
        }

        public Intent getAchievementsIntent(GoogleApiClient client) {
            checkSignedIn(client);
            return new Intent(ACTION_SHOW_ACHIEVEMENTS);
        }
    }

    public static class LeaderboardsApi {

        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            checkSignedIn(client).submitScore(leaderboardId, score);
        }

        public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            checkSignedIn(client);
            return new Intent(ACTION_SHOW_LEADERBOARDS);
        }
    }
}
