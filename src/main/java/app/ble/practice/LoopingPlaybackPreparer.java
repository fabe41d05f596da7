/*
 * Once a MediaPlayer finishes preparing, sets it to loop and starts playback, so the sound repeats
 * until stopped elsewhere.
 */
package app.ble.practice;

import android.media.MediaPlayer;

public final class LoopingPlaybackPreparer implements MediaPlayer.OnPreparedListener {

    public static final LoopingPlaybackPreparer INSTANCE = new LoopingPlaybackPreparer();

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.setLooping(true);
        mediaPlayer.start();
    }
}
