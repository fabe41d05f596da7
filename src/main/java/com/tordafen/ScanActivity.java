/*
 * Lists nearby BLE devices that advertise one service UUID and opens the details screen for a
 * tapped one. Each resume runs the location permission check, which starts the scan when
 * permission is held; each pause stops it. A non-null scanSubscription is the scanning flag.
 * Ending the subscription clears it, empties the list and lists the already connected ring again,
 * which is also listed when the list is first built. Tapping a row passes the device's MAC address
 * to RingDetailsActivity under DEVICE_IDENTIFIER.
 */
package com.tordafen;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleScanResult;
import com.polidea.rxandroidble.exceptions.BleScanException;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.UUID;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class ScanActivity extends RxAppCompatActivity {
    private static final String TAG = ScanActivity.class.getSimpleName();

    /**
     * The scan reports only devices advertising this service.
     */
    public static final UUID UUID_MM_SERVICE = UUID.fromString("dd499b70-e4cd-4988-a923-a7aab7283f8e");

    private ScanResultsAdapter resultsAdapter;

    private RxBleClient rxBleClient;
    /**
     * Non-null exactly while a scan runs; isScanning reads it, and clearSubscription resets it
     * when the scan is unsubscribed.
     */
    private Subscription scanSubscription;
    public RecyclerView recyclerView;
    public ImageView imageViewDeviceScanBack;
    private Observable<RxBleConnection> connectionObservable;

    private RxBleDevice bleDevice;

    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to the location
     * request.
     */
    public static final int PERMISSIONS_REQUEST_LOCATION_SCAN = 100;

    // Set when the location permission is refused here, so the resume after the answer asks no more.
    private boolean locationPermissionDenied;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        recyclerView = findViewById(R.id.scan_results);
        // The device held by the application's device manager is read once here; listConnectedRing
        // checks its connection state each time it runs.
        rxBleClient = TordafenApplication.getRxBleClient(this);
        bleDevice = TordafenApplication.getDeviceManager(this).getBleDevice();

        ActionBar actionBar = getSupportActionBar();

        LayoutInflater inflater = getLayoutInflater();

        // This header becomes the action bar's custom view below, replacing its icon and title;
        // its back image opens the dashboard without finishing this activity.
        ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.header_device_scan, null);
        TextView title = headerView.findViewById(R.id.deviceScanHeaderTitle);
        // The font is loaded from the app's assets and is also applied to tvSelectRing below.
        Typeface merriweather = Typeface.createFromAsset(getApplicationContext().getAssets(), "Merriweather-Regular.ttf");
        title.setTypeface(merriweather);

        imageViewDeviceScanBack = headerView.findViewById(R.id.imageViewDeviceScanBack);
        imageViewDeviceScanBack.setOnClickListener(this::openDashboard);

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(headerView);

        TextView tvSelectRing = findViewById(R.id.tvSelectRing);
        tvSelectRing.setTypeface(merriweather);

        // Builds the adapter that onScanToggleClick binds as the scan's consumer; onCreate runs
        // before onResume, so the adapter exists before any scan starts.
        configureResultList();
    }

    /**
     * Scanning starts only when fine location is already granted or the platform is below API 23.
     * After a grant, onRequestPermissionsResult does not start the scan; it starts when onResume
     * calls this again. After a refusal on this screen it asks no more.
     */
    public void checkLocationPermission() {
        // Below API 23, permissions are granted at install time, so the scan starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Set only by a refusal in onRequestPermissionsResult. As an unsaved field, it
                // goes back to false only when the activity is recreated.
                if (locationPermissionDenied) {
                    return;
                }
                // When the user has refused before, a dialog first explains the need, and its OK
                // button makes the request.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.runtime_permission_dialog_title_location)
                            .setMessage(R.string.runtime_permission_dialog_message_location)
                            .setPositiveButton(this.getResources().getString(R.string.ok),
                                    this::requestLocationPermission)
                            .show();

                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISSIONS_REQUEST_LOCATION_SCAN
                    );
                }
            } else {
                this.onScanToggleClick();
            }
        } else {
            this.onScanToggleClick();
        }
    }

    private void requestLocationPermission(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                PERMISSIONS_REQUEST_LOCATION_SCAN
        );
    }

    private void openDashboard(View view) {
        startActivity(new Intent(this, DashboardActivity.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_LOCATION_SCAN: {
                // An empty grantResults, as when the request is interrupted, also counts as a
                // refusal.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    locationPermissionDenied = true;
                    Toast.makeText(this, R.string.runtime_permission_toast_location, Toast.LENGTH_LONG).show();
                }

                break;
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Because onPause stops any scan, no scan is running here, so the toggle inside the
        // permission check starts one rather than stopping it.
        checkLocationPermission();
    }


    @Override
    public void onPause() {
        super.onPause();

        // Unsubscribing triggers clearSubscription, which nulls the field so the next resume can
        // start a fresh scan.
        if (isScanning()) {
            scanSubscription.unsubscribe();
        }
    }


    /**
     * Stops a running scan or starts a new one. The new subscription delivers results to the
     * adapter on the main thread and routes errors to onScanFailure.
     */
    public void onScanToggleClick() {
        if (isScanning()) {
            scanSubscription.unsubscribe();
        } else {
            scanSubscription = rxBleClient.scanBleDevices(UUID_MM_SERVICE)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnUnsubscribe(this::clearSubscription)
                    .subscribe(resultsAdapter::addScanResult, this::onScanFailure);
        }
        updateButtonUIState();
    }


    private void clearSubscription() {
        scanSubscription = null;
        // The list is emptied whenever a scan stops, so a new scan rebuilds it from fresh results.
        resultsAdapter.clearScanResults();
        // The connected ring does not advertise, so no scan finds it again: it is listed anew.
        listConnectedRing();
        updateButtonUIState();
    }

    /**
     * A ring that is already connected is listed as a synthetic result with a fixed RSSI of -80
     * and an empty scan record. This lets it be picked without being found by the scan.
     */
    private void listConnectedRing() {
        // Added only when the device is known and currently connected; otherwise the list shows
        // scan results alone.
        if ((bleDevice != null) && (bleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED)) {
            resultsAdapter.addScanResult(new RxBleScanResult(bleDevice, -80, new byte[0]));
        }
    }


    private void updateButtonUIState() {
    }


    private boolean isScanning() {
        return scanSubscription != null;
    }


    private void configureResultList() {
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        resultsAdapter = new ScanResultsAdapter();
        recyclerView.setAdapter(resultsAdapter);

        // A ring that is already connected is listed up front.
        listConnectedRing();

        // Maps the clicked row view back to its adapter position and item before opening the
        // details screen.
        resultsAdapter.setOnAdapterItemClickListener(view -> {
            final int childAdapterPosition = recyclerView.getChildAdapterPosition(view);
            final RxBleScanResult itemAtPosition = resultsAdapter.getItemAtPosition(childAdapterPosition);
            onAdapterItemClick(itemAtPosition);
        });
    }

    private void onResultItemClick(View itemView) {
        final int childAdapterPosition = recyclerView.getChildAdapterPosition(itemView);
        final RxBleScanResult itemAtPosition = resultsAdapter.getItemAtPosition(childAdapterPosition);
        onAdapterItemClick(itemAtPosition);
    }


    private void onAdapterItemClick(RxBleScanResult scanResult) {
        final String macAddress = scanResult.getBleDevice().getMacAddress();

        Intent intent = new Intent(this, RingDetailsActivity.class);
        intent.putExtra("DEVICE_IDENTIFIER", macAddress);
        startActivity(intent);
    }


    /**
     * Errors that are not a BleScanException end the scan without any message to the user.
     */
    private void onScanFailure(Throwable throwable) {
        if (throwable instanceof BleScanException) {
            handleBleScanException((BleScanException) throwable);
        }
    }


    /**
     * Shows a short toast matching the reason the scan failed.
     */
    private void handleBleScanException(BleScanException bleScanException) {
        final String text;

        // Any unlisted code falls through to the generic message.
        switch (bleScanException.getReason()) {
            case BleScanException.BLUETOOTH_NOT_AVAILABLE:
                text = "Bluetooth is not available";
                Toast.makeText(ScanActivity.this, text, Toast.LENGTH_SHORT).show();
                break;
            case BleScanException.BLUETOOTH_DISABLED:
                text = "Enable bluetooth and try again";
                Toast.makeText(ScanActivity.this, text, Toast.LENGTH_SHORT).show();
                break;
            case BleScanException.LOCATION_PERMISSION_MISSING:
                text = "On Android 6.0 location permission is required. Implement Runtime Permissions";
                Toast.makeText(ScanActivity.this, text, Toast.LENGTH_SHORT).show();
                break;
            case BleScanException.LOCATION_SERVICES_DISABLED:
                text = "Location services needs to be enabled on Android 6.0";
                Toast.makeText(ScanActivity.this, text, Toast.LENGTH_SHORT).show();
                break;
            default:
                text = "Unable to start scanning";
                Toast.makeText(ScanActivity.this, text, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the connection observable once the activity is no longer visible.
        connectionObservable = null;
    }


    /**
     * Left empty, so the system back button does nothing on this screen; the header's back image
     * leads to the dashboard instead.
     */
    @Override
    public void onBackPressed() {
    }
}
