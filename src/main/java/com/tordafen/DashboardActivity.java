/*
 * Runs the main dashboard screen. onCreate builds the drawer and header, and each onResume checks
 * Bluetooth and location, loads the saved ring address and connects. Connecting takes a connection
 * observable from the application's device manager and writes one command byte; only after that
 * write succeeds does it subscribe to the combo notifications. Each 12-byte packet becomes a
 * ComboData, then a 0 to 100 level drawn on the wave, badge and scope views. Login state in the
 * cloud preferences decides which drawer items show, and onStop drops the connection and both
 * subscriptions so the next resume starts over.
 */
package com.tordafen;

import app.ble.ExtractObservableDashboardFunc;
import app.ble.RequestContactsPermissionListener;
import app.ble.SetupComboNotificationFunc;
import app.ble.UpdateDashboardAction;
import app.ble.WriteCommandModeDashboardFunc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tordafen.analytics.AnalyticsActivity;
import com.tordafen.diary.DiaryActivity;
import com.tordafen.practice.PracticeActivity;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.Date;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class DashboardActivity extends RxAppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener {

    /**
     * Default ring address, returned when no address has been saved under key_device_address;
     * comparing against it is how this screen tells that no ring has been chosen.
     */
    public static final String DUMMY_ADDRESS = "00:00:00:00:00:00";

    private static final int REQUEST_ENABLE_BT = 1;

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Passed with mBorderColor to WaveView.setBorder in onCreate.
     */
    private int mBorderWidth = -1;
    /**
     * ARGB colour string: alpha 0x44 (68 of 255, about 27% opaque) over white.
     */
    private int mBorderColor = Color.parseColor("#44FFFFFF");

    private DownloadFinishedReceiver mDowloadFinishedReceiver;
    private IntentFilter mDownloadFinishedFilter;
    private WaveHelper mWaveHelper;
    private ProgressBarHandler mProgressBarHandler;

    private String mDeviceAddress;

    private BadgeView badgeView;
    private ScopeView scopeView;
    private ImageView deviceScanImageView, showLogImageView;

    /**
     * Experiment join time read from the cloud preferences in each onResume and compared with the
     * start of today in seconds; 0 means not joined.
     */
    private int joinedExperiment = 0;

    // Drawer
    private DrawerLayout drawer;
    private NavigationView navigationView;
    // End drawer

    private final static String TAG = DashboardActivity.class.getSimpleName();

    /**
     * Reassigned by several methods, so it points at whichever preferences file the last of them
     * opened: the main file or the cloud file.
     */
    public SharedPreferences sharedPreferences;

    /**
     * Reconnects the ring once a download-finished broadcast arrives; connect refuses to connect
     * while the downloading flag is "Y". It only receives while registered, between onResume and
     * onPause.
     */
    public class DownloadFinishedReceiver extends BroadcastReceiver {

        private DownloadFinishedReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            // Hides the progress bar that connect showed when it found a download in progress.
            mProgressBarHandler.hide();
            // mBluetoothAdapter is non-null here because the receiver is only created and
            // registered when onCreate found an adapter.
            if(mBluetoothAdapter.isEnabled())
            connect();
        }
    }

    /**
     * Request code shared by both permission requests and checked again in
     * onRequestPermissionsResult.
     */
    public static final int PERMISSIONS_REQUEST_READ_CONTACTS = 2;
    private NetworkManager mNetworkManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Used by the sync-now drawer item.
        mNetworkManager = new NetworkManager(getApplicationContext());

        badgeView= findViewById(R.id.badgeView);

        scopeView = findViewById(R.id.scopeView);

        // Drawer
        drawer = findViewById(R.id.drawer_layout);
        // navigationView must be set before setLoginStatus runs below, because that method changes
        // this view's menu.
        navigationView = findViewById(R.id.nav_view);

        // Open notification channel for valence feedback

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // The id of the channel.
            String id = "valence_feedback";
            // Channel settings: high importance, vibration, and the notification stays public on
            // the lock screen.
            CharSequence name = "Tordafen Valence Feedback"; // The user-visible name of the channel.

            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(id, name, importance);

            // Configure the notification channel.

            mChannel.enableVibration(true);

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Runs only on API 26 and above, where notifications need a channel.
            mNotificationManager.createNotificationChannel(mChannel);

        }

        // ActionBarDrawerToggle ties together the proper interactions
        // between the sliding drawer and the action bar app icon
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(
                this, drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

        };

        // The toggle's drawer callbacks are empty; it is registered so the drawer and action bar
        // stay in step, and syncState matches the toggle to the drawer's current open or closed
        // state.
        drawer.addDrawerListener(actionBarDrawerToggle);

        actionBarDrawerToggle.syncState();

        navigationView.setNavigationItemSelectedListener(this);

        navigationView = findViewById(R.id.nav_view);
        // End drawer

        // Modify login menu
        SharedPreferences cloudSharedPreferences = getSharedPreferences(getString(R.string.title_shared_pref_file_name_cloud), Context.MODE_PRIVATE);

        // Missing key counts as logged out; triggeredByAction is false so no toast shows at
        // startup.
        boolean loggedInStatus = cloudSharedPreferences.getBoolean("login_status", false);
        setLoginStatus(loggedInStatus, false);
        // End login management

        // Set custom header
        ActionBar actionBar = getSupportActionBar();

        LayoutInflater inflater = getLayoutInflater();

        // Inflated without a parent because it becomes the action bar's custom view below.
        ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.header_dashbaord, null);

        TextView headerTextView = headerView.findViewById(R.id.dashboardHeaderTitle);
        // Set font for header title
        Typeface font = Typeface.createFromAsset( getApplicationContext().getAssets(),"Merriweather-Regular.ttf");
        headerTextView.setTypeface(font);

        // Find header buttons and add listener to show log
        deviceScanImageView = headerView.findViewById(R.id.imageViewDeviceScan);
        showLogImageView = headerView.findViewById(R.id.imageViewLog);
        showLogImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Ends the notification stream before opening the day log, so packets stop
                // updating this screen while it is covered.
                Intent i = new Intent(DashboardActivity.this, DayLogViewActivity.class);
                if(notificationSubcription != null){
                    notificationSubcription.unsubscribe();
                }
                startActivity(i);
            }
        });

        // Add listener to device scan
        deviceScanImageView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The header button toggles the drawer. On closing, the progress bar comes back
                // only if no ring address has been saved; on opening it is hidden so it does not
                // cover the drawer.
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                if ( drawer.isDrawerOpen(GravityCompat.START) )
                {
                    drawer.closeDrawer(GravityCompat.START);
                    if(getLastConnectedDeviceAddress().equals("00:00:00:00:00:00")){
                        mProgressBarHandler.show();
                    }
                }
                else
                {
                    mProgressBarHandler.hide();
                    drawer.openDrawer(GravityCompat.START);
                }
            }
        });

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setDisplayShowCustomEnabled(true);

        actionBar.setCustomView(headerView);
        // Done set header

        mProgressBarHandler = new ProgressBarHandler(this);
        // Stays shown until notification setup succeeds, a write or setup fails, or a download
        // finishes; the scan button can also hide it.
        mProgressBarHandler.show();

        // Use this check to determine whether BLE is supported on the device.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Only a warning: setup continues, and the adapter check below decides whether
            // Bluetooth features are set up.
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
        }

        // Initializes a Bluetooth adapter.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_LONG).show();
            // The early return also skips the wave, the download receiver and the practice
            // shortcut; onResume and onPause check for a null adapter so they do not touch them.
            return;
        }

        WaveView waveView = findViewById(R.id.waveView);
        waveView.setBorder(mBorderWidth, mBorderColor);

        mWaveHelper = new WaveHelper(waveView);

        // Register download finished event to reconnect the ring
        mDowloadFinishedReceiver = new DownloadFinishedReceiver();
        // Only built here; onResume registers it and onPause unregisters it.
        mDownloadFinishedFilter = new IntentFilter("com.tordafen.action_download_finished");

        // Practice
        ViewGroup practiceLayout = findViewById(R.id.practice_layout);
        // Relies on the practice layout holding its two text views as its first two children.
        TextView pracMod = (TextView) practiceLayout.getChildAt(0);
        TextView pracModTime = (TextView) practiceLayout.getChildAt(1);
        pracMod.setTypeface(Utils.getContentFont(getApplicationContext()));
        pracModTime.setTypeface(Utils.getContentFont(getApplicationContext()));

        practiceLayout.setOnClickListener((View v) -> {
            startPracticeIntent();
        });
    }

    // Drawer
    @Override
    public void onBackPressed() {
        // The back key closes an open drawer; otherwise it sends the user to the home screen and
        // finishes this activity instead of going back.
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        else
        {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory( Intent.CATEGORY_HOME );
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            //Clear task
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(homeIntent);
            // Remove current activity
            finish();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Notification processing stops before the scan screen opens; onResume later reads the
        // newly saved address and connects again.
        if (id == R.id.nav_selectring) {
            Intent intent = new Intent(this, ScanActivity.class);
            // Stop data processing
            if (notificationSubcription != null) {
                notificationSubcription.unsubscribe();
            }
            startActivity(intent);
        } else if (id == R.id.nav_diary) {
            Intent intent = new Intent(this, DiaryActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_practice) {
            startPracticeIntent();
        } else if (id == R.id.nav_analytics) {
            Intent intent = new Intent(this, AnalyticsActivity.class);
            startActivity(intent);
        }  else if (id == R.id.nav_login) {
            // The login screen opens only once contacts permission is granted, either now or
            // through onRequestPermissionsResult.
            getContactsPermission(); // Check for permissions then call onLoginClicked
        } else if (id == R.id.nav_syncnow) {
            // Sends both kinds of data; this item only shows when logged in.
            mNetworkManager.syncNow();
            mNetworkManager.syncFeedback();
        } else if (id == R.id.nav_syncsettings) {
            Intent intent = new Intent(this, SyncSettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_valence) {
            // Start of today in seconds. 86400 * 14 is 14 days, so if joinedExperiment is
            // 1,000,000 and now is 2,000,000 the gap of 1,000,000 is under 1,209,600 and the
            // valence screen opens. A gap of 1,300,000, or joinedExperiment of 0, opens the join
            // screen.
            @SuppressLint("SimpleDateFormat") long now = Utils.getStartOfDay(new Date()).getTime()/1000;
            // Check if the experiment date is still valid
            if (joinedExperiment > 0 && now - joinedExperiment < 86400 * 14) {
                // Pop up valence activity
                Intent intent = new Intent(this, ValenceActivity.class);
                startActivity(intent);
            } else {
                // Pop experiment activity
                Intent intent = new Intent(this, JoinExperimentActivity.class);
                startActivity(intent);
            }
        } else if (id == R.id.nav_logout) {
            // Clears the skip flag and marks the user logged out; triggeredByAction true makes
            // setLoginStatus show the logged-out toast and hide the logged-in items.
            setSkipLogin(false);
            setLoginStatus(false, true);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning false leaves no item shown as selected.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            // An empty grantResults array, as when the request is interrupted, is treated the same
            // as a denial.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                onLoginClicked();
            } else {
                Toast.makeText(this, R.string.runtime_permission_toast_read_contacts_denied, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister call in onPause, so the receiver is registered only once per
        // resume.
        // Without a Bluetooth adapter onCreate made neither the receiver nor the wave helper.
        if (mBluetoothAdapter != null) {
            registerReceiver(mDowloadFinishedReceiver, mDownloadFinishedFilter);

            mWaveHelper.start();
        }

        // Stays true when there is no adapter, so the enable-Bluetooth dialog shows only when an
        // adapter exists but is turned off.
        boolean mBluetoothEnabled = true;
        if(mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothEnabled = mBluetoothAdapter.isEnabled();
            }
        }
        if(!mBluetoothEnabled){
            // The Settings button opens the system Bluetooth settings; Cancel just closes the
            // dialog and nothing connects on this resume.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

            alertDialogBuilder.setMessage(R.string.dialog_message_enable_bluetooth);

            alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            alertDialogBuilder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivity(intent);
                    dialog.cancel();
                }
            });

            alertDialogBuilder.show();
        }

        SharedPreferences preferences = getSharedPreferences(getString(R.string.title_shared_pref_file_name), Context.MODE_PRIVATE);

        SharedPreferences cloudSharedPreferences = getSharedPreferences(getString(R.string.title_shared_pref_file_name_cloud), Context.MODE_PRIVATE);
        // Reread on every resume so the drawer's valence check sees a join made on another screen.
        joinedExperiment = cloudSharedPreferences.getInt("joined_experiment", 0);

        @SuppressLint("SimpleDateFormat") long now = Utils.getStartOfDay(new Date()).getTime()/1000;
        // Check if the experiment date is still valid
        if (joinedExperiment > 0 && now - joinedExperiment < 86400 * 14) {
            // Same 14-day window as the valence item: ring notifications are scheduled inside it
            // and cancelled once it has passed or if the user never joined.
            Utils.scheduleMoodringNotifications(getApplicationContext());
        } else {
            Utils.cancelMoodringNotifications(getApplicationContext());
        }
        sharedPreferences = getSharedPreferences(getString(R.string.title_shared_pref_file_name), Context.MODE_PRIVATE);

        // Falls back to DUMMY_ADDRESS when no ring has been chosen yet.
        mDeviceAddress = preferences.getString(getString(R.string.key_device_address), DUMMY_ADDRESS);

        // Ask users to enable location access in order to scan Bluetooth device
        if(mDeviceAddress.equals(DUMMY_ADDRESS)){
            // The location prompt shows only on API 23 and above, and only before a ring is
            // chosen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                LocationManager lm = (LocationManager) this.getSystemService(this.LOCATION_SERVICE);
                boolean gps_enabled=false;
                boolean network_enabled=false;

                try {
                    // An exception from either provider check is ignored and leaves that flag
                    // false, so a failed check counts as that provider being off.
                    gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch(Exception ex) {}

                try {
                    network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                } catch(Exception ex) {}

                // Prompts only when both GPS and network location are off.
                if(!gps_enabled && !network_enabled) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                    alertDialogBuilder.setMessage(R.string.dialog_message_location_not_enabled);

                    alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    alertDialogBuilder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                            dialog.cancel();
                        }
                    });

                    alertDialogBuilder.show();
                }
            }
        }

        RxBleClient rxBleClient = TordafenApplication.getRxBleClient(this);
        // Made even for DUMMY_ADDRESS; connect below uses this device whenever Bluetooth is on.
        bleDevice = rxBleClient.getBleDevice(mDeviceAddress);

        if(mDeviceAddress.equals(DUMMY_ADDRESS)){
            Toast.makeText(this, R.string.title_select_ring_from_menu, Toast.LENGTH_LONG).show();
        }

        if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            // Without this, nothing connects until a download-finished broadcast arrives.
            connect();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mBluetoothAdapter != null) {
            // Matches the registration in onResume; unregistering a receiver that was never
            // registered would throw.
            unregisterReceiver(mDowloadFinishedReceiver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // connectionObservable is cleared so the next onResume builds a fresh one through connect.
        // Unsubscribing ends the command write and the notification stream.
        connectionObservable = null;
        if (writeSubscription != null) {
            writeSubscription.unsubscribe();
        }
        if(notificationSubcription != null && !notificationSubcription.isUnsubscribed())
            notificationSubcription.unsubscribe();    // disconnect
    }
    // End Drawer

    private void connect() {
        // The downloading flag lives in the main preferences; only "Y", in any case, blocks
        // connecting, and a missing key reads as "N".
        SharedPreferences preferences = getSharedPreferences(getString(R.string.title_shared_pref_file_name), Context.MODE_PRIVATE);
        String isDownloading = preferences.getString(getString(R.string.key_is_downloading), "N");

        if(!isDownloading.equalsIgnoreCase("Y")) {
            // Replaces the old connection observable; setMMNotification then unsubscribes the
            // previous write before subscribing again.
            connectionObservable = TordafenApplication.getDeviceManager(this).getConnectionObservable(bleDevice);
            setMMNotification();
        }
        else{
            Toast.makeText(this, R.string.data_transfer_in_progress, Toast.LENGTH_LONG).show();
            // The progress bar stays up until DownloadFinishedReceiver hides it and retries
            // connect.
            mProgressBarHandler.show();
        }
    }

    private RxBleDevice bleDevice;
    private Observable<RxBleConnection> connectionObservable;
    private Observable<Observable<byte[]>> notificationObservable;
    private Subscription notificationSubcription;
    private Subscription writeSubscription;
    private int lastMMValue = -1;
    /**
     * Decodes one 12-byte combo packet as six big-endian unsigned 16-bit values.
     */
    public class ComboData {

        /**
         * gg, mm and aa hold the raw values, from 0 to 65535.
         */
        public double gg = 0;
        public double mm = 0;
        public double aa = 0;
        public double xx = 0;
        public double yy = 0;
        public double zz = 0;

        /**
         * Needs at least 12 bytes or indexing throws; onNotificationReceived only passes exactly
         * 12.
         */
        public ComboData(byte[] data) {
            gg = (data[0] & 0xff) * 256.0 + (data[1] & 0xff);
            mm = (data[2] & 0xff) * 256.0 + (data[3] & 0xff);
            aa = (data[4] & 0xff) * 256.0 + (data[5] & 0xff);
            // Centred at 32768 and scaled by 16384, giving -2.0 to just under 2.0. For example
            // 0x80 0x00 is 32768, giving 0.0, and 0xC0 0x00 is 49152, giving 1.0.
            xx = ((data[6] & 0xff) * 256.0 + (data[7] & 0xff) - 32768.0) / 16384;
            yy = ((data[8] & 0xff) * 256.0 + (data[9] & 0xff) - 32768.0) / 16384;
            zz = ((data[10] & 0xff) * 256.0 + (data[11] & 0xff) - 32768.0) / 16384;
        }
    }

    /**
     * Makes the same request as getContactsPermission, with the code that
     * onRequestPermissionsResult checks; the dialog arguments are not used.
     */
    private void requestContactsPermission(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS},
                PERMISSIONS_REQUEST_READ_CONTACTS);
    }

    /**
     * Below API 23, or when the permission is already held, login opens at once.
     */
    private void getContactsPermission() {
        // Runtime permission check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {

                // The rationale dialog's OK button is handed to RequestContactsPermissionListener;
                // with no rationale needed, the permission is requested directly and the answer
                // arrives in onRequestPermissionsResult.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.runtime_permission_dialog_title_read_contacts);
                alertDialogBuilder.setMessage(R.string.runtime_permission_dialog_message_read_contacts);

                alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok),
                        new RequestContactsPermissionListener(this)
                ).show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS},
                        PERMISSIONS_REQUEST_READ_CONTACTS);
            }
        } else {
            onLoginClicked();
        }
    }

    /**
     * Reads the saved ring address from the main preferences and returns DUMMY_ADDRESS when there
     * is none.
     */
    private String getLastConnectedDeviceAddress() {
        sharedPreferences = getSharedPreferences(getString(R.string.title_shared_pref_file_name), Context.MODE_PRIVATE);
        String defaultValDeviceAddress = DashboardActivity.DUMMY_ADDRESS;

        String deviceAddress = sharedPreferences.getString(getString(R.string.key_device_address), defaultValDeviceAddress);

        return deviceAddress;
    }

    private void onPracticeClicked(View v) {
        startPracticeIntent();
    }

    private void startPracticeIntent() {
        Intent intent = new Intent(this, PracticeActivity.class);
        startActivity(intent);
    }

    private void onLoginClicked() {
        // Clears the skip flag before the login screen opens.
        setSkipLogin(false);

        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Saves the login flag in the cloud preferences and sets which drawer items show.
     */
    public void setLoginStatus(boolean isLoggedIn, boolean triggeredByAction) {
        sharedPreferences = getSharedPreferences(getString(R.string.title_shared_pref_file_name_cloud), Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putBoolean("login_status", isLoggedIn);
        // commit writes synchronously, so the flag is stored before the menu changes.
        sharedPreferencesEditor.commit();

        // Modify menu to match the login state
        Menu menuNav = navigationView.getMenu();

        // Login shows only when logged out; logout, sync now, sync settings and valence show only
        // when logged in.
        MenuItem menuItemLogin = menuNav.findItem(R.id.nav_login);
        menuItemLogin.setVisible(!isLoggedIn);

        MenuItem menuItemLogout = menuNav.findItem(R.id.nav_logout);
        menuItemLogout.setVisible(isLoggedIn);

        MenuItem menuItemSyncNow = menuNav.findItem(R.id.nav_syncnow);
        menuItemSyncNow.setVisible(isLoggedIn);

        MenuItem menuItemSyncSettings = menuNav.findItem(R.id.nav_syncsettings);
        menuItemSyncSettings.setVisible(isLoggedIn);

        MenuItem menuItemValence = menuNav.findItem(R.id.nav_valence);
        menuItemValence.setVisible(isLoggedIn);

        // Startup calls pass false, so no toast; the logout item passes true, so the user sees the
        // change.
        if (!triggeredByAction) {

        } else if (isLoggedIn) {
            Toast.makeText(this, R.string.title_logged_in, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.title_logged_out, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores skip_login in the cloud preferences file with a synchronous commit.
     */
    public void setSkipLogin(boolean skipStatus) {
        sharedPreferences = getSharedPreferences(getString(R.string.title_shared_pref_file_name_cloud), Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putBoolean("skip_login", skipStatus);
        sharedPreferencesEditor.commit();
    }

    /**
     * Level is mm as a percentage of twice aa, truncated to int and clamped to 0 to 100.
     */
    private int levelFromData(ComboData data) {
        // Example: mm 300 and aa 200 give 300 / 400 * 100 = 75; mm 500 gives 125, clamped to 100.
        // When aa is 0 the level is 0, so there is no division by zero.
        int level = (int)(data.aa != 0 ? (data.mm / (data.aa * 2.0) * 100) : 0);
        return level > 100 ? 100 : (level >= 0 ? level : 0);
    }

    private void notificationHasBeenSetUp() { mProgressBarHandler.hide(); }

    /**
     * Static entry point that hides the progress bar through the private method; it must run on
     * the main thread because it touches a view.
     */
    public static void markNotificationSetUp(DashboardActivity activity) {
        activity.notificationHasBeenSetUp();
    }

    /**
     * With RxAndroidBle, each emission is itself an observable of the combo characteristic's
     * notification payloads.
     */
    public static Observable setupNotificationObservable(RxBleConnection connection) {
        return connection.setupNotification(BluetoothLeService.UUID_CHARACTERISTIC_COMBO);
    }

    /**
     * Returns its argument unchanged.
     */
    public static Observable passThroughObservable(Observable notificationObservable) {
        return notificationObservable;
    }

    private void runNotificationSetUpOnUi(Observable notificationObservable) {
        runOnUiThread(() -> {
            markNotificationSetUp(this);
        });
    }

    /**
     * Runs on the main thread because subscribeToNotifications observes there; any length other
     * than 12 is ignored.
     */
    private void onNotificationReceived(byte[] bytes) {
        if (bytes.length == 12) {
            ComboData data = new ComboData(bytes);

            int v = levelFromData(data);
            // The wave is restarted whenever the level differs from the last drawn one; lastMMValue
            // starts at -1, so the first packet draws too. The badge and scope below update on every packet.
            if(lastMMValue != v) {
                // Example: a level of 75 sets the wave to 0.75.
                mWaveHelper.setLevel(v / 100f);
                mWaveHelper.cancel();
                mWaveHelper.start();
                lastMMValue = v;
            }

            // The badge shows the clamped level; the scope gets the raw gg value.
            badgeView.setMmValue(String.valueOf(v));
            scopeView.addSignalValue((float)data.gg);
        } else {

        }
    }

    private void onNotificationSetupFailure(Throwable throwable) {
        // The error text includes the throwable's string form so the user sees what failed.
        final String text = "Notifications error: " + throwable;
        // Clearing the observable drops the failed connection; the next connect builds a new one.
        connectionObservable = null;
        mProgressBarHandler.hide();
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private void onWriteFailure(Throwable throwable) {
        // Same cleanup as a failed notification setup, but no toast; the trace only goes to the
        // log.
        connectionObservable = null;
        mProgressBarHandler.hide();
        throwable.printStackTrace();
    }

    public static Observable writeCommandMode(byte[] command, RxBleConnection connection) {
        // Writes the given bytes to the command-mode characteristic on an open connection.
        return connection.writeCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_COMMAND_MODE, command);
    }

    /**
     * Requires connectionObservable to be non-null; it runs only from the write success path. The
     * subscription is stored so onStop and the menu handlers can unsubscribe it; a new connect
     * ends the one before. Results are observed on the main thread because onNotificationReceived
     * updates views.
     */
    private void subscribeToNotifications(byte[] bytes) {
        if (notificationSubcription != null) {
            notificationSubcription.unsubscribe();
        }
        notificationObservable = connectionObservable
                .flatMap(SetupComboNotificationFunc.INSTANCE);
        notificationSubcription = notificationObservable
                .doOnNext(new UpdateDashboardAction(this))
                .flatMap(ExtractObservableDashboardFunc.INSTANCE)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        notificationBytes -> {
                            onNotificationReceived(notificationBytes);
                        },
                        throwable -> {
                            onNotificationSetupFailure(throwable);
                        }
                );
    }

    /**
     * Writes a single zero byte to the command-mode characteristic first. The combo notification
     * is subscribed only after that write emits, so the ring receives the command before data is
     * requested. A failed write clears connectionObservable and no subscription is made. The write
     * is stored so onStop, or the next connect, ends it and it holds the connection no longer.
     */
    private void setMMNotification() {
        byte[] mCommandBuffer = new byte[] {(byte)0};
        if (writeSubscription != null) {
            writeSubscription.unsubscribe();
        }
        writeSubscription = connectionObservable.flatMap(new WriteCommandModeDashboardFunc(mCommandBuffer))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        bytes -> {
                            subscribeToNotifications(bytes);
                        },
                        throwable -> {
                            onWriteFailure(throwable);
                        }
                );
    }
}
