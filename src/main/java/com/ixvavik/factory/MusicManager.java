/*
 * Plays background music: an intro track once, then a second track on loop. startMusic either
 * resumes a paused player or starts a thread that runs run(), which prepares the current track
 * when none is started and then plays it. The completion listener moves from the intro to the
 * looping track, and stopMusic releases the player so the next start builds a new one; run and
 * stopMusic share the object lock.
 */
package com.ixvavik.factory;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

public class MusicManager implements Runnable {

    private final Context mContext;

    private MediaPlayer mPlayer = null;
    /**
     * Index into TRACKS of the track to prepare next.
     */
    private int mTrackIndex = 0;
    /**
     * Index of the started track, or -1 when no track is loaded and started; isPaused and run both
     * rely on -1.
     */
    private int mPlaying = -1;

    private static final int[] TRACKS = {
            R.raw.music_intro,
            R.raw.music_loop_x
    };

    public MusicManager(Context context) {
        this.mContext = context;
    }

    private void initPlayer() {
        mPlayer = MediaPlayer.create(mContext, TRACKS[mTrackIndex]);
        if (mPlayer != null) {
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setVolume(0.25f, 0.25f);

            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    // Clearing mPlaying makes isPaused false and makes run prepare a new track, so
                    // startMusic loads the looping track instead of resuming the finished intro.
                    mPlaying = -1;
                    nextTrackIndex();
                    startMusic();
                }
            });
        }
    }

    public void startMusic() {
        if (isPaused()) {
            resumeMusic();
        } else {
            new Thread(this).start();
        }
    }

    // Synchronized with run(), so the player is not released while the run thread prepares it.
    public synchronized void stopMusic() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
            mPlaying = -1;
        }
    }

    public boolean isPaused() {
        // Paused means a player exists, a track was started, and it is not playing; a stopped or
        // never-started player does not count.
        if (mPlayer != null && mPlaying != -1 && !mPlayer.isPlaying()) {
            return true;
        } else {
            return false;
        }
    }

    public void pauseMusic() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    public void resumeMusic() {
        if (mPlayer != null) {
            mPlayer.start();
        }
    }

    // after the intro, always stay on the looping track
    private void nextTrackIndex() {
        mTrackIndex = 1;
    }

    @Override
    public synchronized void run() {
        if (mPlaying == -1) {
            newTrack();
        }
        mPlayer.start();
        mPlaying = mTrackIndex;
    }

    /**
     * The first time, MediaPlayer.create returns a player that is already prepared. Later calls
     * reset the existing player, refill it from the raw resource and prepare it, with looping on
     * for every track after the intro.
     */
    private void newTrack() {
        if (mPlayer == null) {
            initPlayer();
        } else {
            mPlayer.reset();

            if (mTrackIndex > 0) {
                mPlayer.setLooping(true);
            }

            AssetFileDescriptor fd = mContext.getResources().openRawResourceFd(TRACKS[mTrackIndex]);

            try {
                mPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                mPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
