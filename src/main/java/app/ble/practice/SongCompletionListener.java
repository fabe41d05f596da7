/*
 * When the media player completes, calls the countdown service's playSong, but only while the
 * background-sound preference is enabled.
 */
package app.ble.practice;

import android.media.MediaPlayer;

import com.tordafen.PreferencesManager;
import com.tordafen.practice.CountdownService;

public final class SongCompletionListener implements MediaPlayer.OnCompletionListener {

    public final CountdownService service;

    public SongCompletionListener(CountdownService service) {
        this.service = service;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A preference that was never set counts as enabled, because the default passed is true.
        if (PreferencesManager
                .getBoolean("practice_bg_sound_enable", true)) {
            service.playSong();
        }
    }
}
