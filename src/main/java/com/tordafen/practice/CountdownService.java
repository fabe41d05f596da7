/*
 * Runs the practice countdown. startTimer plays a start sound, then a CountDownTimer broadcasts
 * the seconds left each second on the countdownService action and, while in the foreground,
 * updates the notification. On finish it stops the timer, stores the practice summary, broadcasts
 * finished=true and plays an end sound. All sounds go through the single player field, so each new
 * sound replaces the earlier reference. stopTimer releases the player, cancels the timer and tells
 * the linked BluetoothDataService to stop saving data.
 */
package com.tordafen.practice;

import app.text.TextHelper;
import app.ble.practice.LoopingPlaybackPreparer;
import app.ble.practice.SongCompletionListener;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.tordafen.DatabaseHandler;
import com.tordafen.NotificationUtils;
import com.tordafen.PreferencesManager;
import com.tordafen.R;
import com.tordafen.practice.models.Practice;

public class CountdownService extends Service implements MediaPlayer.OnErrorListener {
    public static final int DEFAULT_FLAG = 0;
    private static final String TAG = CountdownService.class.getSimpleName();
    private final IBinder countdownBind = new CountdownBinder();
    private MediaPlayer player;
    private CountDownTimer countDownTimer;
    private boolean isTimerRunning;
    /**
     * Set by foreground and background; decides whether ticks and the finish update the
     * notification.
     */
    private boolean isInForeground;
    /**
     * Kept by startTimer so stopTimer can stop its saving; stays null until startTimer is called.
     */
    private BluetoothDataService bluetoothDataService;

    /**
     * Has the shape of a prepared listener: it turns looping on and starts playback.
     */
    public static void playLooping(MediaPlayer mp) {
        mp.setLooping(true);
        mp.start();
    }

    /**
     * The background-sound preference defaults to true, so playSong runs unless it is turned off.
     */
    private void playBackgroundSoundIfEnabled(MediaPlayer mp) {
        if (PreferencesManager.getBoolean("practice_bg_sound_enable", true)) {
            playSong();
        }
    }

    /**
     * The score is the lowest mm stored for the newest practice, and the average is added only for
     * a length of 5 or more; a length of 3 gets a score only. Without any practice, nothing is
     * written and the finished flag stays unset.
     */
    private void calculatePracticeSummary() {
        final DatabaseHandler db = new DatabaseHandler(this.getApplicationContext());
        Practice practice = db.getNewestPractice();
        if (practice != null) {
            int score = db.getLowestMmFromPractice(practice.getPracticeId());
            practice.setScore(score);
            PreferencesManager.put("practice_has_finished", true);
            db.updatePracticeResult(practice);
            if (practice.getLength() >= 5)
                db.setAverageMmForPractice(practice);
        }
    }

    private void playFinishedSound() {
        // Addresses the raw resource through an android.resource URI built from the package name
        // and the resource id.
        Uri end = Uri.parse(TextHelper.startBuilder("android.resource://")
                .append(this.getPackageName())
                .append("/")
                .append(R.raw.end)
                .toString());
        this.initMusicPlayer(end);
        // The end sound starts as soon as it is prepared and releases its own player when done.
        this.player.setOnPreparedListener(MediaPlayer::start);
        this.player.setOnCompletionListener(MediaPlayer::release);
    }

    private void playStartSound() {
        Uri begin = Uri.parse(TextHelper.startBuilder("android.resource://")
                .append(this.getPackageName())
                .append("/")
                .append(R.raw.begin)
                .toString());
        this.initMusicPlayer(begin);
        this.player.setOnPreparedListener(MediaPlayer::start);
        // Unlike the end sound, completion of the start sound goes to SongCompletionListener,
        // which holds this service.
        this.player.setOnCompletionListener(new SongCompletionListener(this));
    }

    private void sendBroadcast(boolean finished, long secondsUntilFinished) {
        // A new intent each time, so every broadcast carries both timeLeft and finished.
        Intent broadcastIntent = new Intent("countdownService");
        broadcastIntent.putExtra("timeLeft", secondsUntilFinished);
        broadcastIntent.putExtra("finished", finished);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.sendBroadcast(broadcastIntent);

    }

    public void background() {
        isInForeground = false;
        stopForeground(true);
    }

    public void foreground() {
        isInForeground = true;
        startForeground(NotificationUtils.NOTIFICATION_ID, NotificationUtils.createNotification(0, getApplicationContext()));
    }

    public void initMusicPlayer(Uri uri) {
        player = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback, and errors are routed to
        // onError.
        player.setWakeMode(getApplicationContext(),
                PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(getApplicationContext(), uri);
        } catch (Exception e) {
            // A sound that cannot be read (a custom song since removed) cannot be prepared either;
            // it is not played.
            return;
        }
        // Playback starts from the prepared listener that each caller sets after this returns.
        player.prepareAsync();
    }

    public boolean isTimerRunning() {
        return isTimerRunning;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return countdownBind;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isTimerRunning = false;
        isInForeground = false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call the completion listener after an error.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    public void playSong() {

        // Position 0 plays the clock sound and 1 plays waves; any other value plays the device
        // song whose id is stored under practice_song_id.
        int songPosition = PreferencesManager.get("practice_song_position", 0);
        Uri target;
        if (songPosition == 0) {
            target = Uri.parse(TextHelper.startBuilder("android.resource://")
                    .append(this.getPackageName())
                    .append("/")
                    .append(R.raw.clock)
                    .toString());
        } else if (songPosition == 1) {
            target = Uri.parse(TextHelper.startBuilder("android.resource://")
                    .append(this.getPackageName())
                    .append("/")
                    .append(R.raw.waves)
                    .toString());
        } else {
            Long songId = PreferencesManager.getLong("practice_song_id");
            target = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
        }
        this.initMusicPlayer(target);
        // LoopingPlaybackPreparer is set as the listener to start the chosen sound once it is
        // prepared.
        this.player.setOnPreparedListener(LoopingPlaybackPreparer.INSTANCE);
    }

    public void startTimer(long seconds, BluetoothDataService service) {
        // The service is stored even when a timer is already running; apart from that, a second
        // call does nothing.
        this.bluetoothDataService = service;
        if (!isTimerRunning) {
            playStartSound();
            isTimerRunning = true;
            // seconds is multiplied by 1000, with one tick per second. For example, 300 becomes
            // 300000 ms, which is about 300 ticks.
            countDownTimer = new CountDownTimer(seconds * 1000, 1000) {
                @Override
                public void onFinish() {
                    // stopTimer runs first, so the player is released before playFinishedSound
                    // creates a new one.
                    stopTimer();
                    calculatePracticeSummary();
                    sendBroadcast(true, 0);
                    playFinishedSound();
                    if (isInForeground)
                        NotificationUtils.updateNotification(0, getApplicationContext());
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // Seconds are rounded down, so 299400 ms left is sent as 299.
                    sendBroadcast(false, millisUntilFinished / 1000);
                    if (isInForeground) {
                        NotificationUtils.updateNotification(millisUntilFinished / 1000, getApplicationContext());
                    }
                }
            }.start();
        }
    }

    public void stopTimer() {
        if (player != null) {
            // Released whether it is still playing or not. Releasing stops it, and a player that
            // is already released (the finish sound releases itself) may be released again.
            player.release();
        }
        if (isTimerRunning) {
            isTimerRunning = false;
        }
        // A cancelled timer sends no onFinish, so a stop before the end skips the summary and the
        // end sound.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        if (bluetoothDataService != null) {
            // Practice saving in the Bluetooth service stops together with the timer.
            bluetoothDataService.stopBroadcasting();
        }
    }

    public class CountdownBinder extends Binder {
        public CountdownService getService() {
            return CountdownService.this;
        }
    }
}
