/*
 * Checks audio focus handling with Robolectric's audio manager. It requests music-stream focus,
 * then calls the registered listener directly with focus changes. Only a permanent loss should
 * reach the game, as a fade and a BGM pause, and only then should focus be given up. It also
 * checks the report of other music playing.
 */
package com.norlanex.lfs.audiocontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.norlanex.lfs.AppHost;
import com.norlanex.lfs.LFSActivity;

import game.NativeGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.Arrays;

/** J13: audio focus. */
@RunWith(RobolectricTestRunner.class)
public class AudioControllerTest {
    @Test
    public void focusLossFadesAndPausesThroughTheGameAndGivesUpFocus() throws Exception {
        LFSActivity activity = AppHost.start().get();
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE));
        // The service is set up before focus is requested; the request below is then read from the
        // shadow.
        AudioController.initAudioService();
        AudioController.requestAudioFocus();
        ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
        assertEquals(AudioManager.STREAM_MUSIC, request.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);

        // The log is cleared so the focus changes below are judged alone.
        NativeGame.clear();
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // A transient loss followed by a gain calls nothing in the game.
        assertTrue(NativeGame.calls().isEmpty());
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A permanent loss fades the music over 2.0 and then pauses the BGM, in that order.
        assertEquals(Arrays.asList("fadeoutMusic(2.0)", "pauseBGM()"), NativeGame.calls());
        // The same listener that requested focus is the one given up.
        assertSame(request.listener, audio.getLastAbandonedAudioFocusListener());

        // isOtherMusicPlaying follows the audio manager's music-active state.
        audio.setIsMusicActive(true);
        assertTrue(AudioController.isOtherMusicPlaying());
    }
}
