package com.tordafen.host;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordafen.PreferencesManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import standin.cloud.CloudServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import standin.calendar.CalendarServer;

/**
 * The host's part of a run in Robolectric, as Android would do it: Robolectric has created the
 * manifest's application; this turns Bluetooth on, starts the manifest's launcher activity through
 * its lifecycle, follows the activities it starts, and reads the screen back.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Turns Bluetooth on and starts the launcher activity, following each activity it starts. */
    public static Activity launch() throws ClassNotFoundException {
        // The framework's clock (System.currentTimeMillis, as DateUtils reads it) shows the time of day, as java.util.Date does.
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return start(intent);
    }

    /** Points the app at a running cloud replacement (the cloud_base_url setting). */
    public static void useCloud(CloudServer cloud) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getString(com.tordafen.R.string.title_shared_pref_file_name_cloud), Context.MODE_PRIVATE)
                .edit().putString(com.tordafen.NetworkManager.KEY_BASE_URL, cloud.baseUrl()).commit();
    }

    /** Creates, starts and resumes the activity of the intent, then follows the next started one. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return follow(activity);
    }

    /** The activity on top: the one this activity started, when it started one, else itself. */
    public static Activity follow(Activity activity) throws ClassNotFoundException {
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return activity;
        }
        return start(next);
    }

    /** Starts the Google Calendar stand-in on this machine and points the app's calendar client at it. */
    public static CalendarServer startCalendar() throws IOException {
        CalendarServer calendar = CalendarServer.start();
        PreferencesManager.put("calendar_root_url", calendar.getRootUrl());
        return calendar;
    }

    /** The texts of the shown text views, buttons and fields, in layout order. */
    public static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence shown = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (shown != null && shown.length() > 0) {
                text.append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void writePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
