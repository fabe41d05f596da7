package com.tordafen.host;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.polidea.rxandroidble.RxBleClient;
import com.tordafen.NetworkManager;
import com.tordafen.PreferencesManager;
import com.tordafen.R;
import com.tordafen.TordafenApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;

import standin.calendar.CalendarServer;
import standin.cloud.CloudServer;
import standin.ring.StandInBleClient;
import standin.ring.StandInRing;

/**
 * The host's part of a run in Robolectric, as Android would do it: Robolectric has created the
 * manifest's application; this turns Bluetooth on, starts the manifest's launcher activity through
 * its lifecycle, follows the activities it starts, and reads the screen back.
 */
public final class AppHost {

    /** The stand-in ring of the start command. */
    public static final String RING_FILE = "stubs/standin/ring/ring.txt";

    private AppHost() {
    }

    /**
     * Turns Bluetooth on and starts the launcher activity, following each activity it starts. The
     * app's Bluetooth client is the stand-in one: the one put in place before, else one hearing the
     * ring of RING_FILE.
     */
    public static Activity launch() throws ClassNotFoundException {
        // The framework's clock (System.currentTimeMillis, as DateUtils reads it) shows the time of day, as java.util.Date does.
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        forgetFileProviderRoots();
        Context context = RuntimeEnvironment.getApplication();
        if (!(TordafenApplication.getRxBleClient(context) instanceof StandInBleClient)) {
            useBleClient(new StandInBleClient(context, fileRing()));
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return start(intent);
    }

    /** Points the app at a running cloud replacement (the cloud_base_url setting). */
    public static void useCloud(CloudServer cloud) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getString(R.string.title_shared_pref_file_name_cloud), Context.MODE_PRIVATE)
                .edit().putString(NetworkManager.KEY_BASE_URL, cloud.baseUrl()).commit();
    }

    /** A new stand-in ring read from RING_FILE. */
    public static StandInRing fileRing() {
        try {
            return StandInRing.load(new File(RING_FILE));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Puts the client in place of the one that RxBleClient.create gave the application. */
    public static void useBleClient(RxBleClient client) {
        try {
            Field field = TordafenApplication.class.getDeclaredField("rxBleClient");
            field.setAccessible(true);
            field.set(RuntimeEnvironment.getApplication(), client);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new app process has no FileProvider roots cached. Robolectric keeps the classes loaded from
     * run to run while each run gets its own external storage folder, so the roots an earlier run
     * cached are dropped.
     */
    private static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stores the ring as the app does when the user connects it, with the sign-in screen skipped
     * as by the user who went on to the dashboard to connect it.
     */
    public static void storeRing(String macAddress) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getString(R.string.title_shared_pref_file_name), Context.MODE_PRIVATE)
                .edit().putString(context.getString(R.string.key_device_address), macAddress).commit();
        context.getSharedPreferences(context.getString(R.string.title_shared_pref_file_name_cloud), Context.MODE_PRIVATE)
                .edit().putBoolean("skip_login", true).commit();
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
