package com.tordafen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.tordafen.practice.PracticeActivity;

/**
 * Builds the practice notification shown while CountdownService and BluetoothDataService run in
 * the foreground. Both services pass NOTIFICATION_ID to startForeground, so they share it.
 */
public class NotificationUtils {
    public static final int NOTIFICATION_ID = 1;
    public static final String CHANNEL_ID = "practice_countdown";

    private NotificationUtils() {}

    /**
     * secondsLeft 0 means the practice has finished; otherwise the remaining time is shown as
     * minutes and seconds. Tapping the notification opens PracticeActivity.
     */
    public static Notification createNotification(long secondsLeft, Context context) {
        createChannel(context);

        Intent intent = new Intent(context, PracticeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String text;
        if (secondsLeft > 0) {
            text = context.getString(R.string.notification_practice_time_left, secondsLeft / 60, secondsLeft % 60);
        } else {
            text = context.getString(R.string.notification_practice_finished);
        }

        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo_light)
                .setContentTitle(context.getString(R.string.notification_practice_title))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true)
                .setOngoing(secondsLeft > 0)
                .build();
    }

    /**
     * Replaces the shown notification, which has the id the services use for startForeground.
     */
    public static void updateNotification(long secondsLeft, Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, createNotification(secondsLeft, context));
    }

    private static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Low importance: the countdown updates every second and must not make a sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_practice_channel_name),
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
