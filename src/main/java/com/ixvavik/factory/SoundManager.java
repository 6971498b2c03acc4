/*
 * Plays short sound effects through one static SoundPool. initSounds must run first to build the
 * pool, maps and audio manager. loadSounds then loads each effect's raw resource under its sound
 * id, and playSound plays an id at the current music volume and records the stream so stopSound
 * can stop it. cleanup releases the pool so that a later initSounds builds a new one; all state is
 * static, and getInstance returns an object with no state of its own.
 */
package com.ixvavik.factory;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

public class SoundManager {
    private static Context mContext;
    private static SoundManager _instance = null;

    private static SoundPool mSoundPool;
    private static AudioManager mAudioManager;
    private static SparseIntArray mSoundPoolMap;
    private static SparseIntArray mStreamMap;

    public static final int SOUND_NONE = -1;

    /**
     * Assigns consecutive ids in declaration order, from 0 for SOUND_UI_TOUCH to 11 for
     * SOUND_DISCOVERY, so each id equals its position in SOUND_MAP.
     */
    private static int S_INDEX = 0;
    public static final int SOUND_UI_TOUCH = S_INDEX++;
    public static final int SOUND_UI_NOTIFY = S_INDEX++;
    public static final int SOUND_UI_BLOCK = S_INDEX++;
    public static final int SOUND_UI_TAB = S_INDEX++;

    public static final int SOUND_BUILD_STEP_0 = S_INDEX++;
    public static final int SOUND_BUILD_STEP_1 = S_INDEX++;
    public static final int SOUND_BUILD_COMPLETE = S_INDEX++;

    public static final int SOUND_ORDER_CREATE = S_INDEX++;
    public static final int SOUND_MACHINE_START = S_INDEX++;
    public static final int SOUND_MACHINE_STOP = S_INDEX++;

    public static final int SOUND_MONEY = S_INDEX++;
    public static final int SOUND_DISCOVERY = S_INDEX++;

    /**
     * SOUND_MAP and SOUND_RES are parallel: entry i of SOUND_MAP plays entry i of SOUND_RES, so
     * both arrays must keep the same order and length.
     */
    private static final int[] SOUND_MAP = new int[] {
        SOUND_UI_TOUCH,
        SOUND_UI_NOTIFY,
        SOUND_UI_BLOCK,
        SOUND_UI_TAB,

        SOUND_BUILD_STEP_0,
        SOUND_BUILD_STEP_1,
        SOUND_BUILD_COMPLETE,

        SOUND_ORDER_CREATE,
        SOUND_MACHINE_START,
        SOUND_MACHINE_STOP,

        SOUND_MONEY,
        SOUND_DISCOVERY
    };

    private static final int[] SOUND_RES = new int[] {
        R.raw.ui_tick,
        R.raw.ui_notify,
        R.raw.build_blocked,
        R.raw.ui_tab,

        R.raw.build_step_0,
        R.raw.build_step_1,
        R.raw.build_complete,

        R.raw.order_create,
        R.raw.machine_start,
        R.raw.machine_stop,

        R.raw.collect_money,
        R.raw.discovery
    };

    public static void loadSounds() {
        for (int i = 0; i < SOUND_MAP.length; ++i) {
            // SparseIntArray.get returns 0 for a missing key, while successful SoundPool.load
            // calls return nonzero ids, so 0 marks a sound not yet loaded and repeated calls skip
            // sounds already loaded.
            if (SoundManager.mSoundPoolMap.get(SOUND_MAP[i]) == 0) {
                addSound(SOUND_MAP[i], SOUND_RES[i] );
            }
        }
    }

    public static synchronized SoundManager getInstance() {
        if (_instance == null)
            _instance = new SoundManager();
        return _instance;
    }

    public static void initSounds(Activity activity) {
        // Volume keys then adjust the music stream, which the pool also plays on.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Builds the pool only once; later calls keep the existing pool and its loaded sounds.
        if (SoundManager.mSoundPool == null) {
            SoundManager.mContext = activity.getApplicationContext();
            // At most 24 streams play at once; the final 0 is the sample-rate converter quality.
            SoundManager.mSoundPool = new SoundPool(24, AudioManager.STREAM_MUSIC, 0);
            SoundManager.mSoundPoolMap = new SparseIntArray();
            SoundManager.mStreamMap = new SparseIntArray();
            SoundManager.mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        }
    }

    public static void addSound(int index, int resId) {
        mSoundPoolMap.put(index, mSoundPool.load(mContext, resId, 1));
    }

    public static synchronized void playSound(int index) {
        float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Scales to a 0..1 fraction of the maximum: a volume of 7 out of 15 plays at about 0.47.
        streamVolume = streamVolume/mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Plays at priority 1, with no repeat and at normal rate; the returned stream id replaces
        // any earlier one for this sound, so stopSound stops only the latest play.
        mStreamMap.put(index, mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, 0, 1f));
    }

    public static synchronized void stopSound(int index) {
        mSoundPool.stop(mStreamMap.get(index));
    }

    public static void stopAllSounds() {
        for (int i = 0; i < SOUND_MAP.length; ++i) {
            // Passes the position as the id, which works because every id equals its position.
            stopSound( i );
        }
    }

    public static void cleanup() {
        // Nulling the pool lets initSounds build a fresh one, and clearing the map makes
        // loadSounds load every sound again.
        mSoundPool.release();
        mSoundPool = null;
        mSoundPoolMap.clear();
        mStreamMap.clear();
        mAudioManager.unloadSoundEffects();
        _instance = null;
    }
}
