// Stand-in for the Play services API client, which no registry serves. Here it is the stand-in Play
// Games service of one player: whether the player is signed in, the achievements unlocked and the
// best score per leaderboard. GameHelper signs it in and out; Games records into it.
package com.google.android.gms.common.api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GoogleApiClient {

    private boolean mConnected;
    private int mGravityForPopups;
    private final Set<String> mUnlockedAchievements = new HashSet<String>();
    private final Map<String, Long> mBestScores = new HashMap<String, Long>();

    public synchronized boolean isConnected() {
        return mConnected;
    }

    public synchronized void connect() {
        // This connects at once, whereas the real client connects asynchronously and reports
        // through connection callbacks.
        mConnected = true;
    }

    public synchronized void disconnect() {
        mConnected = false;
    }

    public synchronized int getGravityForPopups() {
        return mGravityForPopups;
    }

    public synchronized void setGravityForPopups(int gravity) {
        mGravityForPopups = gravity;
    }

    public synchronized void unlockAchievement(String id) {
        mUnlockedAchievements.add(id);
    }

    public synchronized Set<String> getUnlockedAchievements() {
        return new HashSet<String>(mUnlockedAchievements);
    }

    /**
     * Keeps the smaller score: the game's leaderboards rank times, lowest first.
     */
    public synchronized void submitScore(String leaderboardId, long score) {
        Long best = mBestScores.get(leaderboardId);
        if (best == null || score < best) {
            mBestScores.put(leaderboardId, score);
        }
    }

    /**
     * The best score submitted to the leaderboard, or null when none was.
     */
    public synchronized Long getBestScore(String leaderboardId) {
        return mBestScores.get(leaderboardId);
    }
}
