/*
 * Static sound-effect player: init loads four raw clips into one shared SoundPool, only on its
 * first call, and play starts a clip. The SOUND_ constants are passed to load as its priority
 * argument and to play as the sound id, so play is meant to be called after init.
 */
package com.belveza.yeeplane.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.belveza.yeeplane.R;

public class SoundPlayUtils {

    public static final int SOUND_DEFAULT = 1;
    public static final int SOUND_TAKE_PIC = 2;
    public static final int SOUND_MIDDLE = 3;
    public static final int SOUND_DING = 4;
    /**
     * One pool for the whole app, playing up to 10 streams at once on the system stream.
     */
    public static SoundPool mSoundPlayer = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
    public static SoundPlayUtils soundPlayUtils;
    static Context mContext;

    public static SoundPlayUtils init(Context context) {
        if (soundPlayUtils == null) {
            soundPlayUtils = new SoundPlayUtils();
            mContext = context;
            mSoundPlayer.load(mContext, R.raw.btn_turn, SOUND_DEFAULT);
            mSoundPlayer.load(mContext, R.raw.camerasing, SOUND_TAKE_PIC);
            mSoundPlayer.load(mContext, R.raw.btn_middle, SOUND_MIDDLE);
            mSoundPlayer.load(mContext, R.raw.ding, SOUND_DING);
        }
        return soundPlayUtils;
    }

    public static void play(int music) {
        // Full volume on both channels, priority 0, no looping, normal rate.
        mSoundPlayer.play(music, 1, 1, 0, 0, 1);
    }

}
