package com.tordafen;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the app's shared preferences file (title_shared_pref_file_name), through the
 * application context. Values are written with apply, so readers see them at once.
 */
public class PreferencesManager {

    private PreferencesManager() {}

    private static SharedPreferences getPreferences() {
        Context context = TordafenApplication.getAppContext();
        return context.getSharedPreferences(context.getString(R.string.title_shared_pref_file_name), Context.MODE_PRIVATE);
    }

    public static void put(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static void put(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static void put(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static void put(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    /**
     * Returns "" when the key is unset.
     */
    public static String get(String key) {
        return getPreferences().getString(key, "");
    }

    public static int get(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    /**
     * Returns 0 when the key is unset.
     */
    public static long getLong(String key) {
        return getPreferences().getLong(key, 0);
    }

    /**
     * Stores the running practice and clears the state flags of the previous one.
     */
    public static void onPracticeStarted(int practiceId) {
        getPreferences().edit()
                .putInt("practice_id", practiceId)
                .putBoolean("practice_has_finished", false)
                .putBoolean("practice_graph_shown", false)
                .putBoolean("practice_results_shown", false)
                .apply();
    }

    /**
     * practice_id 0 means no practice is running.
     */
    public static void onPracticeCanceled() {
        getPreferences().edit().putInt("practice_id", 0).apply();
    }
}
