/*
 * Hosts three tabbed pages in a ViewPager and starts, stops or cancels practice sessions through
 * two services that are both started and bound. onResume opens the database and binds to the
 * countdown and bluetooth data services. onPause unbinds them, first calling foreground() on a
 * service whose timer or practice is still active and stopping it otherwise. A new practice begins
 * only after the bluetooth and location checks pass: it writes a log entry, records the id with
 * PreferencesManager, then starts the timer and broadcasting. The bound flags are set
 * asynchronously by the connection callbacks and gate the start, stop and unbind calls.
 */
package com.tordafen.practice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.StringRes;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.tordafen.DatabaseHandler;
import com.tordafen.PreferencesManager;
import com.tordafen.R;
import com.tordafen.Utils;
import com.tordafen.practice.home.PracticeFragment;
import com.tordafen.practice.log.PracticeLogFragment;
import com.tordafen.practice.models.Practice;
import com.tordafen.practice.settings.PracticeSettingsFragment;

import java.util.ArrayList;
import java.util.List;

/** This activity manages fragments and start/stop new practice sessions. */

public class PracticeActivity extends AppCompatActivity {

    private static final String TAG = PracticeActivity.class.getSimpleName();

    /**
     * Default for deviceAddress when shared preferences hold no stored address; checkGpsAndNetwork
     * compares against it to decide whether a location provider must be on.
     */
    public final static String DUMMY_ADDRESS = "00:00:00:00:00:00";

    private BluetoothDataService bluetoothDataService;
    private ServiceConnection bluetoothDataConnection;
    /**
     * Set true only in onServiceConnected and cleared on disconnect or unbind; the service
     * references themselves are never cleared, so the flag, not a null check, says whether calls
     * reach a live binding.
     */
    private boolean bluetoothDataServiceBound = false;
    private CountdownService countdownService;
    private ServiceConnection countdownConnection;
    private boolean countdownServiceBound = false;

    /**
     * Kept so the bind methods can tell whether a bind was ever issued; a null intent or a cleared
     * flag triggers a new start and bind.
     */
    private Intent bluetoothDataIntent;
    private Intent countdownIntent;

    private ViewPagerAdapter adapter;
    private ViewPager viewPager;
    private DatabaseHandler db;

    private BluetoothAdapter bluetoothAdapter;
    private String deviceAddress;

    /**
     * Signature matches DialogInterface.OnClickListener, so it serves as the method reference for
     * the dialog's cancel button.
     */
    public static void dismissDialog(DialogInterface dialog, int id){ dialog.cancel(); }

    /**
     * Same listener shape plus the settings action, so the positive button can open the matching
     * system settings screen and then close the dialog.
     */
    private void startActivityAndDismiss(String action, DialogInterface dialog, int id) {
        startActivity(new Intent(action));
        dialog.cancel();
    }

    /**
     * The connection object is created once and reused, which lets unbindService receive the same
     * instance that bindService got.
     */
    private void bindBluetoothDataService() {
        if (bluetoothDataConnection == null) {
            createBluetoothDataServiceConnection();
        }

        if (bluetoothDataIntent == null || !bluetoothDataServiceBound) {
            bluetoothDataIntent = new Intent(this, BluetoothDataService.class);
            startService(bluetoothDataIntent);
            // Flags are 0, so binding does not create the service; the startService call just
            // before is what creates it, and it keeps the service alive after unbinding until
            // stopService.
            bindService(bluetoothDataIntent, bluetoothDataConnection, 0);
        }
    }

    private void bindCountdownService() {
        if (countdownConnection == null) {
            createCountdownServiceConnection();
        }

        if (countdownIntent == null || !countdownServiceBound) {
            countdownIntent = new Intent(this, CountdownService.class);
            startService(countdownIntent);
            bindService(countdownIntent, countdownConnection, 0);
        }
    }

    /**
     * Returns true on API levels below 23 or when a real device address is stored; otherwise it
     * needs GPS or network location to be enabled.
     */
    private boolean checkGpsAndNetwork() {
        boolean gps_enabled = false;
        boolean network_enabled = false;
        LocationManager location_manager;

        // on API 23+ without a stored device address, a location provider has to be enabled
        if (deviceAddress.equals(DUMMY_ADDRESS) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            location_manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            try {
                gps_enabled = location_manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch(Exception ex) {
            }
            try {
                network_enabled = location_manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch(Exception ex) {
            }

            if(!gps_enabled && !network_enabled) {
                return false;
            }
        }
        return true;
    }


    /**
     * A null adapter, as on hardware without bluetooth, counts as enabled, so only an existing but
     * switched-off adapter fails the check.
     */
    private boolean checkIfBluetoothEnabled() {
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            return false;
        }

        return true;
    }

    private void createBluetoothDataServiceConnection() {
        bluetoothDataConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // cast the IBinder and get the service instance
                BluetoothDataService.BluetoothDataBinder binder =
                        (BluetoothDataService.BluetoothDataBinder) service;
                bluetoothDataService = binder.getService();
                // The flag becomes true only here, after the asynchronous bind completes, so start
                // and stop calls made before this point are skipped.
                bluetoothDataServiceBound = true;

                // Called on every reconnect, the counterpart of foreground() in
                // unbindBluetoothDataService.
                bluetoothDataService.background();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                bluetoothDataServiceBound = false;
            }
        };
    }

    private void createCountdownServiceConnection() {
        countdownConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // cast the IBinder and get the service instance
                CountdownService.CountdownBinder binder = (CountdownService.CountdownBinder) service;
                countdownService = binder.getService();
                countdownServiceBound = true;
                countdownService.background();

                // The timer state is only known once the service is connected, so the first page
                // is refreshed here instead of in onResume.
                PracticeFragment fragment = (PracticeFragment) adapter.getItem(0);
                fragment.showViewBasedOnPracticeState(countdownService.isTimerRunning(),
                        PracticeActivity.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                countdownServiceBound = false;
            }
        };
    }

    /**
     * Both buttons cancel the dialog; the positive one first launches the settings screen named by
     * action.
     */
    private void showAlertDialogWithAction(@StringRes int title, @StringRes int message, String action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PracticeActivity.this);
        builder.setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.cancel, PracticeActivity::dismissDialog)
                .setPositiveButton(R.string.settings, (dialog, id) -> startActivityAndDismiss(action, dialog, id))
                .show();
    }

    private void unbindBluetoothDataService() {
        if (bluetoothDataServiceBound) {
            // A running practice keeps the service alive via foreground() after unbinding;
            // otherwise the service is stopped so it does not outlive the activity.
            if (bluetoothDataService.isPracticeStarted()) {
                bluetoothDataService.foreground();
            } else {
                stopService(new Intent(this, BluetoothDataService.class));
            }
            // Runs in both branches, so the connection is always released while the bound flag is
            // true.
            unbindService(bluetoothDataConnection);
            bluetoothDataServiceBound = false;
        }
    }

    private void unbindCountdownService() {
        if (countdownServiceBound) {
            if (countdownService.isTimerRunning()) {
                countdownService.foreground();
            } else {
                stopService(new Intent(this, CountdownService.class));
            }

            unbindService(countdownConnection);
            countdownServiceBound = false;
        }
    }

    /**
     * Stops the timer and broadcasting before deleting, then removes the newest practice id's log
     * entry and its entries, and finally resets the preference state.
     */
    public void cancelPractice() {
        stopCountdown();
        int id = db.getNewestPracticeId();
        db.deletePracticeLogEntry(id);
        db.deletePracticesEntries(id);

        PreferencesManager.onPracticeCanceled();
    }

    /**
     * Checks run in order and stop at the first failure: bluetooth first, then location, each
     * showing a dialog that links to its settings screen; only when both pass is a practice
     * created.
     */
    public void checkIfComponentsEnabled(long duration) {
        if (!checkIfBluetoothEnabled()) {
            showAlertDialogWithAction(R.string.dialog_title_enable_bluetooth,
                    R.string.dialog_message_enable_bluetooth, Settings.ACTION_BLUETOOTH_SETTINGS);
        } else if (!checkGpsAndNetwork()) {
            showAlertDialogWithAction(R.string.dialog_title_location_not_enabled,
                    R.string.dialog_message_location_not_enabled, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        } else {
            int id = db.getNewPracticeId();
            // The cast applies to duration before the division, so a duration of 1800 becomes 30
            // and 1799 becomes 29 through integer division.
            Practice p = new Practice(id, System.currentTimeMillis(), (int) duration / 60);
            db.createNewPracticeLogEntry(p);

            PreferencesManager.onPracticeStarted(id);

            PracticeFragment fragment = (PracticeFragment) adapter.getItem(0);
            fragment.startGraphView();
            // Depends on both services being bound; any service not yet connected is skipped
            // silently by startCountdown.
            startCountdown(duration, id);
        }
    }

    /**
     * Uses a null check rather than the bound flag, so after onPause it still asks the last
     * connected service instance.
     */
    public boolean isCountdownRunning() {
        if (countdownService != null) {
            return countdownService.isTimerRunning();
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Assumes the toolbar's first child is the title TextView; the cast fails if the layout
        // puts another view there.
        TextView titleView = (TextView)toolbar.getChildAt(0);
        titleView.setTypeface(Utils.getTitleFont(getApplicationContext()));

        viewPager = findViewById(R.id.viewPager);
        // With three pages, a limit of 2 keeps every fragment alive, so the instances returned by
        // getItem stay attached to views.
        viewPager.setOffscreenPageLimit(2);
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(new PracticeFragment(), getResources().getString(R.string.practice_fragment_new_practice));
        adapter.addFrag(new PracticeLogFragment(), getResources().getString(R.string.practice_fragment_log));
        adapter.addFrag(new PracticeSettingsFragment(), getResources().getString(R.string.practice_fragment_settings));
        // All three pages must be added before setAdapter, because getCount and instantiateItem
        // read the list by index.
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        // grab the tab layout and iterate over all its children
        ViewGroup root = (ViewGroup) tabLayout.getChildAt(0);
        final int countChildren = root.getChildCount();
        for (int i = 0; i < countChildren; i++) {

            // each child is one tab view
            final View view = root.getChildAt(i);

            ViewGroup vg = (ViewGroup) view;
            final int countTabsChildren = vg.getChildCount();
            for (int j = 0; j < countTabsChildren; j++) {
                // set the content font on the tab's text views

                final View text = vg.getChildAt(j);
                if (text instanceof TextView) {
                    ((TextView) text)
                            .setTypeface(Utils.getContentFont(getApplicationContext()));
                }
            }
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Both selecting and reselecting the first tab notify the practice fragment, so
                // tapping it again while it is shown still triggers its handler.
                if(tab.getPosition() == 0) {
                    PracticeFragment fragment = (PracticeFragment) adapter.getItem(0);
                    fragment.onNewPracticeTabClicked();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if(tab.getPosition() == 0) {
                    PracticeFragment fragment = (PracticeFragment) adapter.getItem(0);
                    fragment.onNewPracticeTabClicked();
                }
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        SharedPreferences sp = getSharedPreferences(
                getString(R.string.title_shared_pref_file_name),
                Context.MODE_PRIVATE);
        // With no stored address this falls back to DUMMY_ADDRESS, which makes checkGpsAndNetwork
        // require location on API 23 and above.
        deviceAddress = sp.getString(
                getString(R.string.key_device_address),
                DUMMY_ADDRESS);


        // Missing BLE support only shows a toast; the activity keeps running.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
        }

        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter may be null on devices without bluetooth, a case checkIfBluetoothEnabled
        // tolerates.
        bluetoothAdapter = bluetoothManager.getAdapter();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onPause() {
        // Unbinding happens before super.onPause, while the connections are still valid.
        unbindCountdownService();
        unbindBluetoothDataService();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The database handler is created once and reused across resumes.
        if (db == null) {
            db = new DatabaseHandler(this);
        }
        bindCountdownService();
        bindBluetoothDataService();
    }

    public void showPracticeLogView() {
        viewPager.setCurrentItem(1, true);
    }

    public void startCountdown(long duration, int id) {

        // Each half runs only if its service is bound and idle, so repeated calls do not restart a
        // running timer or broadcast.
        if ( countdownServiceBound && !countdownService.isTimerRunning()) {
            countdownService.startTimer(duration, bluetoothDataService);
        }

        if (bluetoothDataServiceBound && !bluetoothDataService.isPracticeStarted()) {
            bluetoothDataService.startBroadcasting(id);
        }
    }

    public void stopCountdown() {
        // Mirrors startCountdown: each service is stopped only when bound and active, so calling
        // it twice is harmless.
        if ( countdownServiceBound && countdownService.isTimerRunning()) {
            countdownService.stopTimer();
        }
        if(bluetoothDataServiceBound && bluetoothDataService.isPracticeStarted()) {
            bluetoothDataService.stopBroadcasting();
        }
    }

    public void updatePracticeLogAdapter() {
        PracticeLogFragment fragment = (PracticeLogFragment) adapter.getItem(1);
        fragment.updateLogLayout();
    }

    /**
     * getItem returns the instances stored by addFrag (after a recreation, the restored ones shown
     * in their place) instead of creating new ones, so the activity can cast and call them
     * directly. The two lists stay parallel by index.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragmentList = new ArrayList<>();
        private final List<String> fragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a recreation (a rotation) the pager shows the fragment the fragment manager
            // restored, not the new one from addFrag, so the list takes the one shown.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Overwrites the stored slot with the instance actually shown, so getItem casts in the
            // activity reach the live fragment, not the unused one from addFrag.
            fragmentList.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        /**
         * Appends to both lists together, keeping a page's fragment and title at the same index.
         */
        public void addFrag(Fragment fragment, String title) {
            fragmentList.add(fragment);
            fragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragmentTitleList.get(position);
        }
    }
}
