/*
 * Handles audio focus for the game through one shared AudioManager, which initAudioService must
 * set before any other method is called.
 */
package com.norlanex.lfs.audiocontroller;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.util.Log;

import com.norlanex.lfs.LFSActivity;

public class AudioController {
    private static AudioManager mAudioManager;

    public static void initAudioService() {
        mAudioManager = (AudioManager)LFSActivity.getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public static void requestAudioFocus() {
        mAudioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private static OnAudioFocusChangeListener afChangeListener = new OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                // On a permanent loss, focus is given up so this listener is not called again. The
                // native side then fades the music out with a time of 2.0 and pauses the
                // background music.
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.d("sound", "AudioFocus: received AUDIOFOCUS_LOSS");
                    mAudioManager.abandonAudioFocus(afChangeListener);
                    fadeoutMusic(2.0f);
                    pauseBGM();
                    break;
                // Every other code, including transient losses and regained focus, is only logged.
                default:
                    Log.e("sound","Unknown audio focus change code");
            }
        }    
    };

    public static boolean isOtherMusicPlaying() {
        return mAudioManager.isMusicActive();
    }

    private static native void fadeoutMusic(float time);
    private static native void pauseBGM();
}
