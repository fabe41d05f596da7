/*
 * Shows a settings screen with the sync frequency preference under a custom header whose back
 * image opens the dashboard. SyncFragment loads the preferences from pref_sync and binds
 * sync_frequency to a shared listener. The listener keeps the preference's summary in line with
 * its value and passes that value to NetworkManager.scheduleSync. On extra-large screens the
 * activity reports itself as multi-pane.
 */
package com.tordafen;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class SyncSettingsActivity extends AppCompatPreferenceActivity {

    public ImageView imageViewSyncSettingsBack;

    /**
     * Keeps each preference's summary in step with its value. A ListPreference shows the entry
     * label, or no summary when the value matches no entry. The value, sync_frequency, also sets
     * the interval of the automatic sync. Returning true lets the new value be saved.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // The listener calls toString on the value, so it expects a non-null value.
            String stringValue = value.toString();
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
            } else {
                preference.setSummary(stringValue);
            }
            NetworkManager.scheduleSync(preference.getContext(), stringValue);

            return true;
        }
    };

    private static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        // Calls the listener once by hand with the stored value, or an empty string when none is
        // stored. This sets the summary at start and also runs scheduleSync every time the
        // fragment is created, not only on changes.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    private static boolean isXLargeTablet(Context context) {
        // Masks the size bits of screenLayout before comparing, so only the extra-large size class
        // counts.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    private void setupActionBar() {
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = this.getSupportActionBar();

        LayoutInflater inflater = getLayoutInflater();

        // This header becomes the action bar's custom view, and the fragment below fills the
        // activity's content area.
        ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.header_sync_settings, null);
        TextView title = headerView.findViewById(R.id.deviceScanHeaderTitle);
        Typeface merriweather = Typeface.createFromAsset(getApplicationContext().getAssets(), "Merriweather-Regular.ttf");
        title.setTypeface(merriweather);

        imageViewSyncSettingsBack = headerView.findViewById(R.id.imageViewJoinExperimentBack);
        imageViewSyncSettingsBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SyncSettingsActivity.this, DashboardActivity.class);
                SyncSettingsActivity.this.startActivity(intent);
            }
        });

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(headerView);

        // replace, not add, so a recreated activity swaps in a new fragment instead of stacking a
        // second one.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SyncFragment()).commit();
    }

    @Override
    public boolean onIsMultiPane() {
        return isXLargeTablet(this);
    }

    public static class SyncFragment extends PreferenceFragment {
        public SyncFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.addPreferencesFromResource(R.xml.pref_sync);
            // Lets this fragment receive onOptionsItemSelected for the action bar's items.
            this.setHasOptionsMenu(true);
            // Must follow addPreferencesFromResource, since findPreference only finds preferences
            // that have already been loaded.
            SyncSettingsActivity.bindPreferenceSummaryToValue(this.findPreference("sync_frequency"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            // The home (up) item opens the dashboard; other items go to the default handling.
            if (id == android.R.id.home) {
                this.startActivity(new Intent(this.getActivity(), DashboardActivity.class));
                return true;
            } else {
                return super.onOptionsItemSelected(item);
            }
        }
    }
}
