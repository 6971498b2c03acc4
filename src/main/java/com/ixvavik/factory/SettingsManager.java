/*
 * Static accessors for the game's stored settings and progress flags, all read from and written to
 * the one SharedPreferences given to setPreferences. Each getter falls back to a fixed default
 * when its key was never written, and each setter writes one key and commits it at once.
 * setPreferences must run before any other method, because every method uses the stored
 * preferences.
 */
package com.ixvavik.factory;

import android.content.SharedPreferences;

public abstract class SettingsManager {
    private static final String KEY_TUTORIAL_PROMPTED = "tutorial_prompt";
    /**
     * Per-page, per-type and per-item flags are stored under the prefix followed by the number, so
     * tutorial page 3 uses the key tutorial_show_3.
     */
    private static final String KEY_TUTORIAL_SHOW_PREFIX = "tutorial_show_";
    private static final String KEY_TUTORIAL_COMPLETE = "tutorial_complete";
    private static final String KEY_PLAY_SOUNDS = "play_sounds";
    private static final String KEY_PLAY_MUSIC = "play_music";
    private static final String KEY_GAME_NUMBER = "game_number";
    private static final String KEY_UNLOCKED_TYPE_PREFIX = "unlocked_type_";
    private static final String KEY_UNLOCKED_ITEM_PREFIX = "unlocked_item_";
    private static final String KEY_DID_RATE = "did_rate";
    private static final String KEY_GAMES_AUTO_LOGIN = "games_auto_login";

    /**
     * Returned for keys that were never written, including after clear.
     */
    private static final boolean DEFAULT_TUTORIAL_PROMPTED = false;
    private static final boolean DEFAULT_TUTORIAL_COMPLETE = false;
    private static final boolean DEFAULT_TUTORIAL_SHOW = false;
    private static final boolean DEFAULT_PLAY_SOUNDS = true;
    private static final boolean DEFAULT_PLAY_MUSIC = true;
    private static final int DEFAULT_GAME_NUMBER = 1;
    private static final boolean DEFAULT_UNLOCKED_TYPE = false;
    private static final boolean DEFAULT_UNLOCKED_ITEM = false;
    private static final boolean DEFAULT_DID_RATE = false;
    private static final boolean DEFAULT_GAMES_AUTO_LOGIN = false;

    /**
     * Null until setPreferences is called, so any read or write before then throws
     * NullPointerException.
     */
    private static SharedPreferences prefs = null;

    public static void setPreferences(SharedPreferences preferences) {
        SettingsManager.prefs = preferences;
    }

    public static SharedPreferences getPreferences() {
        return prefs;
    }

    /**
     * Removes every key in these preferences, not only the keys named here, so afterwards every
     * getter returns its default.
     */
    public static void clear() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.clear();
        ed.commit();
    }

    /**
     * commit writes synchronously on the calling thread, and each setter commits its own key, so
     * changing several settings costs one write each.
     */
    protected static void putValue(String key, String value) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(key, value);
        ed.commit();
    }

    protected static void putValue(String key, int value) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(key, value);
        ed.commit();
    }

    protected static void putValue(String key, boolean value) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(key, value);
        ed.commit();
    }

    public static boolean isTutorialPrompted() {
        return getPreferences().getBoolean(KEY_TUTORIAL_PROMPTED, DEFAULT_TUTORIAL_PROMPTED);
    }

    public static void setTutorialPrompted() {
        putValue(KEY_TUTORIAL_PROMPTED, true);
    }

    /**
     * Defaults to false, so a page's tutorial shows only after setShowTutorial has stored true for
     * that page.
     */
    public static boolean shouldShowTutorial(int page){
        return getPreferences().getBoolean(KEY_TUTORIAL_SHOW_PREFIX + page, DEFAULT_TUTORIAL_SHOW);
    }

    public static void setShowTutorial(int page, boolean value){
        putValue(KEY_TUTORIAL_SHOW_PREFIX + page, value);
    }

    public static boolean isTutorialComplete() {
        return getPreferences().getBoolean(KEY_TUTORIAL_COMPLETE, DEFAULT_TUTORIAL_COMPLETE);
    }

    public static void setTutorialComplete() {
        putValue(KEY_TUTORIAL_COMPLETE, true);
    }

    public static boolean playSounds() {
        return getPreferences().getBoolean(KEY_PLAY_SOUNDS, DEFAULT_PLAY_SOUNDS);
    }

    public static void setPlaySounds(boolean playSounds) {
        putValue(KEY_PLAY_SOUNDS, playSounds);
    }

    public static boolean playMusic() {
        return getPreferences().getBoolean(KEY_PLAY_MUSIC, DEFAULT_PLAY_MUSIC);
    }

    public static void setPlayMusic(boolean playMusic) {
        putValue(KEY_PLAY_MUSIC, playMusic);
    }

    public static int getGameNumber() {
        return getPreferences().getInt(KEY_GAME_NUMBER, DEFAULT_GAME_NUMBER);
    }

    /**
     * Reads, then writes: with no stored value the default 1 is read and 2 is stored.
     */
    public static void incrementGameNumber() {
        putValue(KEY_GAME_NUMBER, getGameNumber() + 1);
    }

    public static boolean isTypeUnlocked(int type){
        return getPreferences().getBoolean(KEY_UNLOCKED_TYPE_PREFIX + type, DEFAULT_UNLOCKED_TYPE);
    }

    /**
     * No setter here stores false; only clearing the preferences locks a type or item again.
     */
    public static void setTypeUnlocked(int type){
        putValue(KEY_UNLOCKED_TYPE_PREFIX + type, true);
    }

    public static boolean isItemUnlocked(int item){
        return getPreferences().getBoolean(KEY_UNLOCKED_ITEM_PREFIX + item, DEFAULT_UNLOCKED_ITEM);
    }

    public static void setItemUnlocked(int item){
        putValue(KEY_UNLOCKED_ITEM_PREFIX + item, true);
    }

    public static boolean didRate() {
        return getPreferences().getBoolean(KEY_DID_RATE, DEFAULT_DID_RATE);
    }

    public static void setRated(boolean value) {
        putValue(KEY_DID_RATE, value);
    }

    public static boolean isGamesAutoLogin() {
        return getPreferences().getBoolean(KEY_GAMES_AUTO_LOGIN, DEFAULT_GAMES_AUTO_LOGIN);
    }

    public static void setGamesAutoLogin(boolean value) {
        putValue(KEY_GAMES_AUTO_LOGIN, value);
    }
}
