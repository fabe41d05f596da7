package com.tordafen;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.tordafen.model.FeedbackEntry;
import com.tordafen.model.Reading;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The app's one way to its cloud service. The base URL is the "cloud_base_url" value of the cloud
 * preferences file, falling back to the cloud_base_url string resource. The signed-in user is the
 * "login_status" and "user_id" pair of the same file.
 */
public class NetworkManager {
    private static final String TAG = NetworkManager.class.getSimpleName();

    public static final String KEY_BASE_URL = "cloud_base_url";
    public static final String KEY_LAST_SYNC_TIME = "last_sync_time";

    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * One thread for all uploads, so two syncs never use the database at the same time.
     */
    private static final ExecutorService SYNC_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "cloud-sync");
        thread.setDaemon(true);
        return thread;
    });

    private final Context context;

    public NetworkManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private SharedPreferences getCloudPreferences() {
        return context.getSharedPreferences(context.getString(R.string.title_shared_pref_file_name_cloud), Context.MODE_PRIVATE);
    }

    private String getBaseUrl() {
        String baseUrl = getCloudPreferences().getString(KEY_BASE_URL, context.getString(R.string.cloud_base_url));
        while (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        return baseUrl;
    }

    /**
     * Sends json (may be null for no body) to the base URL plus path and returns the answer body.
     * Blocks, so it must not run on the UI thread. A status of 400 or above throws an IOException.
     */
    public String request(String method, String path, String json) throws IOException {
        URL url = new URL(getBaseUrl() + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            if (json != null) {
                byte[] body = json.getBytes("UTF-8");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }

            int status = connection.getResponseCode();
            if (status >= 400) {
                String error = readAll(connection.getErrorStream());
                throw new IOException("HTTP " + status + " for " + method + " " + path + ": " + error);
            }
            return readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The signed-in user's id, or -1 when no user is signed in.
     */
    private int getSignedInUserId() {
        SharedPreferences cloud = getCloudPreferences();
        if (!cloud.getBoolean("login_status", false)) {
            return -1;
        }
        return cloud.getInt("user_id", -1);
    }

    /**
     * Uploads the signed-in user's unsynced feedback in the background and marks it synced only
     * when the upload succeeds. The Future tells when it is done.
     */
    public Future<?> syncFeedback() {
        return SYNC_EXECUTOR.submit(this::uploadFeedback);
    }

    /**
     * Uploads the ring readings recorded since the last sync in the background. The time of the
     * sync is kept only when the upload succeeds, so failed readings are sent again next time.
     * The Future tells when it is done.
     */
    public Future<?> syncNow() {
        return SYNC_EXECUTOR.submit(this::uploadReadings);
    }

    /**
     * The automatic sync: SyncReceiver runs syncNow and syncFeedback every given number of
     * minutes (the sync_frequency setting); a negative value ("never") stops it.
     */
    public static void scheduleSync(Context context, String minutes) {
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 43, new Intent(context, SyncReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long interval = Long.parseLong(minutes) * 60L * 1000L;
        if (interval < 0) {
            alarmManager.cancel(broadcast);
        } else {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, new Date().getTime() + interval, interval, broadcast);
        }
    }

    private void uploadFeedback() {
        int userId = getSignedInUserId();
        if (userId == -1) {
            return;
        }
        DatabaseHandler db = new DatabaseHandler(context);
        List<FeedbackEntry> entries = db.getUnsyncedFeedback(userId);
        if (entries.isEmpty()) {
            return;
        }
        try {
            JSONArray array = new JSONArray();
            for (FeedbackEntry entry : entries) {
                array.put(entry.toJsonObject());
            }
            request("POST", "/api/users/" + userId + "/feedback", array.toString());
            // synced holds the sync time in epoch seconds.
            db.setFeedbackSynced(entries, (int) (new Date().getTime() / 1000));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Feedback upload failed", e);
        }
    }

    private void uploadReadings() {
        int userId = getSignedInUserId();
        if (userId == -1) {
            return;
        }
        SharedPreferences cloud = getCloudPreferences();
        long lastSync = cloud.getLong(KEY_LAST_SYNC_TIME, 0);
        long now = new Date().getTime();
        // getReadings includes both bounds, so a reading at the last sync time is not sent twice.
        long start = lastSync > 0 ? lastSync + 1 : 0;

        DatabaseHandler db = new DatabaseHandler(context);
        List<Reading> readings = db.getReadings(start, now);
        if (readings.isEmpty()) {
            return;
        }
        try {
            JSONArray array = new JSONArray();
            for (Reading reading : readings) {
                JSONObject object = new JSONObject();
                object.put("time", reading.time);
                object.put("scrn", reading.scrn);
                object.put("mm", reading.mm);
                object.put("scl", reading.scl);
                object.put("steps", reading.steps);
                object.put("aa", reading.aa);
                array.put(object);
            }
            request("POST", "/api/users/" + userId + "/readings", array.toString());
            cloud.edit().putLong(KEY_LAST_SYNC_TIME, now).apply();
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Readings upload failed", e);
        }
    }
}
