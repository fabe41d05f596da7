package com.tordafen;

import app.ble.CommandModeWriter;
import app.ble.ImprintSetAction;
import app.ble.ReadBatteryRingFunc;
import app.ble.ReadComboRingFunc;
import app.ble.ReadDateTimeRingFunc;
import app.ble.ReadFlashStateRingFunc;
import app.ble.ReadLedStateRingFunc;
import app.ble.ResetButtonColorListener;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tordafen.model.ComboData;
import com.tordafen.model.FlashState;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.utils.ConnectionSharingAdapter;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

// DEVICE DETAILS
public class RingDetailsActivity extends RxAppCompatActivity {

    public static final String TAG = RingDetailsActivity.class.getSimpleName();

    private Observable<RxBleConnection> connectionObservable;

    private String mDeviceAddress;

    // PublishSubject that handles the disconnection process.
    private PublishSubject<Void> disconnectTriggerSubject = PublishSubject.create();

    private RxBleDevice bleDevice;
    // UI elements

    public Button buttonConnect;
    public Button buttonExportDatabase;
    public Button buttonResetImprint;
    public ImageView imageViewRingDetailsBack;
    public ImageView imageViewRingDetailsHome;
    // UI TextViews
    public TextView textViewDeviceIdentifierValue;
    public TextView textViewBatteryLevelValue;
    public TextView textViewMemoryUsageValue;
    public TextView textViewReferenceTimeValue;
    public TextView textViewImprintingValue;
    public TextView textViewLedsEnabledValue;

    public TextView tvIdentifier;
    public TextView tvBatteryLevel;
    public TextView tvMemoryUsage;
    public TextView tvReferenceTime;
    public TextView tvImprinting;
    public TextView tvLedsEnabled;
    public TextView tvFlashEraseEnabledLabel;

    // UI ProgressBars to indicate still executing operations

    public ProgressBar pbIdentifier;
    public ProgressBar pbBatteryLevel;
    public ProgressBar pbMemoryUsage;
    public ProgressBar pbReferenceTime;
    public ProgressBar pbImprinting;
    public ProgressBar pbLedsEnabled;

    public SharedPreferences sharedpreferences;

    // Switch
    public SwitchCompat switchFlashEraseEnabledValue;

    public static final int ZERO_VALUE = 0;
    // flag that knows if the LED state has been successfully determined
    private boolean ledStateAvailable = false;
    // flag that tells in the case the led state has been determined, if it is enabled
    private boolean ledStateEnabled = false;

    /**
     * Performs a single read of the battery level characteristic; the returned Observable emits
     * the raw bytes.
     */
    public static Observable readBatteryLevel(RxBleConnection connection) {
        return connection.readCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_BATTERY_LEVEL);
    }

    /**
     * Sets the Connect/Forget label and the reset-imprint button from whether this ring's address
     * is the one saved in preferences.
     */
    private void checkIfDeviceIsKnown()
    {
        String deviceAddress = sharedpreferences.getString(getString(R.string.key_device_address), "00:00:00:00:00:00");
        // The fallback default stands for no saved ring. Only the exact saved address enables
        // Forget and Reset imprint.
        if (mDeviceAddress.equals(deviceAddress))
        {
            buttonConnect.setText(getString(R.string.title_forget));
            buttonResetImprint.setEnabled(true);
            buttonResetImprint.setTextColor(Color.parseColor("#4bb494"));
        }
        else
        {
            buttonConnect.setText(getString(R.string.title_connect));
            buttonResetImprint.setEnabled(false);
            buttonResetImprint.setTextColor(Color.LTGRAY);
        }
        buttonConnect.setEnabled(true);
    }

    /**
     * Release the reference to the observable.
     */
    private void clearSubscription() {
        connectionObservable = null;
    }

    /**
     * Same handling as the success path of setBatteryLevel: the signed first byte is printed as a
     * percentage, then the memory read starts.
     */
    private void showBatteryLevel(byte[] bytes) {
        // display the data
        textViewBatteryLevelValue.setText(String.format("%s%%", String.valueOf(bytes[0])));
        // get rid of the progress bar
        pbBatteryLevel.setVisibility(View.INVISIBLE);
        // proceed with next operation
        setMemoryUsage();
    }

    private boolean exportDatabasetoSDCard(Context context)  {
        // obtain internal database path
        String inFileName = context.getDatabasePath("tordafen.db").getPath();
        // open the database file and read from it
        try {
            File dbFile = new File(inFileName);
            FileInputStream fis = new FileInputStream(dbFile);
            // MMM gives the locale's short month name, so the exported file name depends on the
            // default locale. The seconds field keeps repeated exports apart unless two run within
            // the same second.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MMM-dd-HHmmss");
            Date currentTime = new Date();
            String sqliteDBName = "tordafen-" + formatter.format(currentTime) + ".sqlite";
            // obtain a File reference
            String outFileName = getExternalSdCard().getAbsolutePath() + "/" + sqliteDBName;
            // Open the File as stream where we want to write
            OutputStream output = new FileOutputStream(outFileName);
            // Transfer bytes from the input file to the output file
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop.
            while ((length = fis.read(buffer))>0){
                output.write(buffer, 0, length);
            }
            output.flush();
            // Close the streams
            output.close();
            fis.close();
            // display toast message
            String toast_database_exported = getString(R.string.toast_database_exported);
            Toast.makeText(this, toast_database_exported, Toast.LENGTH_SHORT).show();
        }
        catch (Exception e) {
            String toast_database_export_error = getString(R.string.toast_database_export_error);
            Toast.makeText(this, toast_database_export_error, Toast.LENGTH_SHORT).show();
            // Any failure, including a missing database file or external directory, shows the
            // error toast and returns false.
            return false;
        }
        return true;
    }

    public static Observable readCombo(RxBleConnection connection) {
        return connection.readCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_COMBO);
    }

    /**
     * Same handling as the success path of setImprint: it shows getAa of the parsed ComboData,
     * then starts the LED state read.
     */
    private void showImprint(byte[] bytes) {
        // wrap the data into a ComboData message
        ComboData comboData = new ComboData(bytes);
        // display the data
        double aa = comboData.getAa();
        textViewImprintingValue.setText(String.valueOf(aa));
        // get rid of the progress bar
        pbImprinting.setVisibility(View.INVISIBLE);
        // get rid of the progress bar
        pbLedsEnabled.setVisibility(View.INVISIBLE);

        // proceed with next operation
        setLedStateValue();
    }

    public static Observable readLedState(RxBleConnection connection) {
        return connection.readCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_LED_STATE);
    }

    /**
     * Records the LED state without touching the UI. Any nonzero first byte means enabled.
     */
    private void updateLedState(byte[] bytes) {
        // parse the content
        int ledStateAsInt = bytes[0] & 0xFF;
        // success
        ledStateAvailable = true;
        ledStateEnabled = ledStateAsInt != ZERO_VALUE;
    }

    public static Observable readFlashState(RxBleConnection connection) {
        return connection.readCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_FLASH_STATE);
    }

    /**
     * Display memory usage level, in percentage values.
     * @param bytes the memory usage bytes.
     */
    private void showMemoryUsage(byte[] bytes) {
        // wrap the data into a FlashState message
        FlashState flashState = new FlashState();
        // Same layout as in setMemoryUsage: two big-endian unsigned 16-bit values, used then
        // total.
        int flashUsedMsb = new Integer(bytes[0] & 0xFF);
        int flashUsedLsb = new Integer(bytes[1] & 0xFF);
        flashState.setUsed(flashUsedMsb << 8 | flashUsedLsb);
        int flashTotalMsb = new Integer(bytes[2] & 0xFF);
        int flashTotalLsb = new Integer(bytes[3] & 0xFF);
        flashState.setTotal(flashTotalMsb << 8 | flashTotalLsb);
        // compute memory usage level
        Double used = new Double(flashState.getUsed());
        Double total = new Double(flashState.getTotal());
        // Example: 256 used of 1024 gives 25.0. A zero total gives Infinity or NaN instead of an
        // exception.
        Double memoryUsageLevelAsPercent = used / total * 100.0;
        // display the data
        textViewMemoryUsageValue.setText(String.format("%,.1f%%", Math.abs(memoryUsageLevelAsPercent)));
        // get rid of the progress bar
        pbMemoryUsage.setVisibility(View.INVISIBLE);
        // proceed with next operation
        setImprint();
    }

    public static Observable readDateTime(RxBleConnection connection) {
        return connection.readCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_DATETIME);
    }

    /**
     * Display the reference time.
     * @param bytes the time data, encoded as a 32-bit value, which contains the number of seconds elapsed
     *              since the UNIX Epoch time.
     */
    private void showReferenceTime(byte[] bytes) {
        int datetime_fourth = new Integer(bytes[0] & 0xFF);
        int datetime_third = new Integer(bytes[1] & 0xFF);
        int datetime_second = new Integer(bytes[2] & 0xFF);
        int datetime_first = new Integer(bytes[3] & 0xFF);
        // The four bytes form a big-endian 32-bit count of seconds since the epoch: 00 00 0E 10
        // gives 3600, one hour after it. The result is a signed int, so a first byte of 0x80 or
        // more yields a negative count and a date before 1970.
        int datetime = datetime_fourth << 24 |
                datetime_third << 16 |
                datetime_second << 8 |
                datetime_first;
        // obtain reference time
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The 1000L factor makes the product a long. An int multiply would overflow for any count
        // above about 2,147,483 seconds. SimpleDateFormat renders the date in the device's default
        // time zone.
        Date date = new Date(1000L * datetime);
        // display the data
        textViewReferenceTimeValue.setText(sdf.format(date));
        // get rid of the progress bar
        pbReferenceTime.setVisibility(View.INVISIBLE);
        // proceed with next operation
        setBatteryLevel();



    }

    /**
     * Reads the battery byte and shows it as a percentage. bytes[0] is printed as a signed Java
     * byte, so values 0..100 appear as-is. On success it starts the memory usage read.
     */
    private void setBatteryLevel() {
        // read the battery level value
        connectionObservable
                .flatMap(ReadBatteryRingFunc.instance)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bytes -> {
                            // display the data
                            textViewBatteryLevelValue.setText(String.format("%s%%", String.valueOf(bytes[0])));
                            // get rid of the progress bar
                            pbBatteryLevel.setVisibility(View.INVISIBLE);
                            // proceed with next operation
                            setMemoryUsage();
                        },
                        throwable -> {
                            onReadFailure(throwable);
                        }
                );
    }

    /**
     * The address comes from the RxBleDevice, so no read is needed here. This step only starts the
     * chain.
     */
    private void setDeviceAddress() {
        // the device has already been obtained
        textViewDeviceIdentifierValue.setText(bleDevice.getMacAddress());
        // remove process indicator
        pbIdentifier.setVisibility(View.INVISIBLE);
        // Each step starts the next read only from its success callback, so the reads run one at a
        // time in a fixed order: reference time, battery, memory, imprint, LED state. A failure
        // goes to onReadFailure, which says so; the remaining reads never start and their
        // progress bars stay visible.
        setReferenceTimeValue();
    }

    /**
     * Display the current ring imprint
     */
    public final void setImprint() {
        // perform reading usage and display result
        connectionObservable
                .flatMap(ReadComboRingFunc.instance)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bytes -> {
                        // wrap the data into a ComboData message
                        ComboData comboData = new ComboData(bytes);
                        // display the data
                        double aa = comboData.getAa();
                        textViewImprintingValue.setText(String.valueOf(aa));
                        // get rid of the progress bar
                        pbImprinting.setVisibility(View.INVISIBLE);
                        // get rid of the progress bar
                        pbLedsEnabled.setVisibility(View.INVISIBLE);
                        // proceed with next operation
                        setLedStateValue();
                    },
                    throwable -> {
                        onReadFailure(throwable);
                    }
                );
    }

    /**
     * Read the Ring LED state (00 = off, anything else = on)
     */
    private void setLedStateValue() {
        // perform reading the led state
        connectionObservable
                .flatMap(ReadLedStateRingFunc.instance)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bytes -> {
                        // parse the content
                        int ledStateAsInt = bytes[0] & 0xFF;
                        // success
                        ledStateAvailable = true;
                        // Any nonzero byte counts as enabled; only 0x00 means off.
                        ledStateEnabled = ledStateAsInt != ZERO_VALUE;
                        textViewLedsEnabledValue.setText(ledStateEnabled ? "Yes" : "No");
                    },
                    throwable -> {
                        onReadFailure(throwable);
                    }
                );
        textViewLedsEnabledValue.setVisibility(View.VISIBLE);
        textViewLedsEnabledValue.setText("N/A");
    }

    /**
     * Reads the flash state and shows used/total as a percentage with one decimal. On success it
     * starts the imprint read.
     */
    private void setMemoryUsage() {
        connectionObservable
                .flatMap(ReadFlashStateRingFunc.instance)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bytes -> {
                        // wrap the data into a FlashState message
                        FlashState flashState = new FlashState();
                        // Bytes 0-1 hold the used count and bytes 2-3 the total, each a big-endian
                        // unsigned 16-bit value (0..65535). Masking with 0xFF keeps each byte
                        // unsigned, so 0xFF reads as 255 rather than -1. A reply shorter than four
                        // bytes makes the indexing throw.
                        int flashUsedMsb = new Integer(bytes[0] & 0xFF);
                        int flashUsedLsb = new Integer(bytes[1] & 0xFF);
                        flashState.setUsed(flashUsedMsb << 8 | flashUsedLsb);
                        int flashTotalMsb = new Integer(bytes[2] & 0xFF);
                        int flashTotalLsb = new Integer(bytes[3] & 0xFF);
                        flashState.setTotal(flashTotalMsb << 8 | flashTotalLsb);
                        // compute memory usage level
                        Double used = new Double(flashState.getUsed());
                        Double total = new Double(flashState.getTotal());
                        // This is floating-point division. Used 01 00 (256) over total 04 00
                        // (1024) gives 25.0, shown as "25.0%". A total of zero does not throw; it
                        // yields Infinity or NaN, which is then printed.
                        Double memoryUsageLevelAsPercent = used / total * 100.0;
                        // display the data
                        textViewMemoryUsageValue.setText(String.format("%,.1f%%", Math.abs(memoryUsageLevelAsPercent)));
                        // get rid of the progress bar
                        pbMemoryUsage.setVisibility(View.INVISIBLE);
                        // proceed with next operation
                        setImprint();
                    },
                    throwable -> {
                        onReadFailure(throwable);
                    }
                );
    }


    /**
     * First read after the address is shown. On success it starts the battery read.
     */
    private void setReferenceTimeValue() {
        // read the reference time
        connectionObservable
                .flatMap(ReadDateTimeRingFunc.instance)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bytes -> {
                        int datetime_fourth = new Integer(bytes[0] & 0xFF);
                        int datetime_third = new Integer(bytes[1] & 0xFF);
                        int datetime_second = new Integer(bytes[2] & 0xFF);
                        int datetime_first = new Integer(bytes[3] & 0xFF);
                        // Same big-endian layout as showReferenceTime: 00 00 0E 10 is 3600
                        // seconds. A top byte of 0x80 or more makes the int negative.
                        int datetime = datetime_fourth << 24 |
                                datetime_third << 16 |
                                datetime_second << 8 |
                                datetime_first;
                        // display the data
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // Multiplying by 1000L widens to long first, so the millisecond value
                        // cannot overflow. Formatting uses the default time zone.
                        Date date = new Date(1000L * datetime);
                        textViewReferenceTimeValue.setText(sdf.format(date));
                        // get rid of the progress bar
                        pbReferenceTime.setVisibility(View.INVISIBLE);
                        // proceed with next operation
                        setBatteryLevel();
                    },
                    throwable -> {
                        onReadFailure(throwable);
                    }
                );



    }

    public File getExternalSdCard() {
        // This is the primary app-specific external directory, used when no removable volume is
        // found. It may be null when storage is unavailable, and the export's catch block then
        // handles the failure.
        File externalFilesDir = getExternalFilesDir(null);
        File[] externalFilesDirs = getExternalFilesDirs(null);
        // Entries can be null for volumes that are not mounted, hence the check. The first
        // removable one wins.
        for (File file : externalFilesDirs) {
            if (file != null) {
                if (Environment.isExternalStorageRemovable(file)) {
                    externalFilesDir = file;
                    break;
                }
            }
        }
        return externalFilesDir;
    }

    /**
     * Picks or creates the connection observable: in onCreate, and in onResume when onStop or the
     * end at PAUSE has dropped it.
     */
    private void buildConnectionObservable() {
        // An already connected device reuses the connection held by the device manager. Unlike the
        // one built below, that observable is not bound to this activity's lifecycle here.
        if(bleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED){
            // reuse the existing connection
            connectionObservable = TordafenApplication.getDeviceManager(this).getConnectionObservable(bleDevice);
        }
        else {
            // autoConnect is false, so this asks for a direct connection. bindUntilEvent(PAUSE)
            // ends the chain when the activity pauses, and doOnUnsubscribe then drops the field.
            // ConnectionSharingAdapter comes last so every read in the chain shares one connection
            // instead of opening its own.
            connectionObservable = bleDevice
                    .establishConnection(this, false)
                    .takeUntil(disconnectTriggerSubject)
                    .compose(bindUntilEvent(ActivityEvent.PAUSE))
                    // release the observable reference once unsubscribed
                    .doOnUnsubscribe(this::clearSubscription)
                    // share a single connection among subscribers
                    .compose(new ConnectionSharingAdapter());
        }
    }

    /**
     * Builds the UI, picks or creates the connection observable and wires the buttons. No read
     * starts here; onResume starts them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ring_details);

        // strings to resolve app shared preference file name
        String shared_pref_file = getString(R.string.title_shared_pref_file_name);

        // setup shared preference resolution context
        sharedpreferences = getSharedPreferences(shared_pref_file, Context.MODE_PRIVATE);

        // setup the UI
        textViewDeviceIdentifierValue = findViewById(R.id.tvIdentifierValue);
        textViewBatteryLevelValue = findViewById(R.id.tvBatteryLevelValue);
        textViewMemoryUsageValue = findViewById(R.id.tvMemoryUsageValue);
        textViewReferenceTimeValue = findViewById(R.id.tvReferenceTimeValue);
        textViewImprintingValue = findViewById(R.id.tvImprintingValue);
        textViewLedsEnabledValue = findViewById(R.id.tvLedsEnabledValue);
        tvFlashEraseEnabledLabel = findViewById(R.id.tvFlashEraseEnabledLabel);
        switchFlashEraseEnabledValue = findViewById(R.id.switchFlashEraseEnabledValue);
        buttonConnect = findViewById(R.id.buttonConnect);
        buttonExportDatabase = findViewById(R.id.buttonExportDB);
        buttonResetImprint = findViewById(R.id.buttonResetImprint);
        textViewDeviceIdentifierValue = findViewById(R.id.tvIdentifierValue);
        pbIdentifier = findViewById(R.id.pbIdentifier);
        pbBatteryLevel = findViewById(R.id.pbBatteryLevel);
        pbMemoryUsage = findViewById(R.id.pbMemoryUsage);
        pbReferenceTime = findViewById(R.id.pbReferenceTime);
        pbImprinting = findViewById(R.id.pbImprinting);
        pbLedsEnabled = findViewById(R.id.pbLedsEnabled);
        tvIdentifier = findViewById(R.id.tvIdentifier);
        tvBatteryLevel= findViewById(R.id.tvBatteryLevel);
        tvMemoryUsage = findViewById(R.id.tvMemoryUsage);
        tvReferenceTime = findViewById(R.id.tvReferenceTime);
        tvImprinting = findViewById(R.id.tvImprinting);
        tvLedsEnabled = findViewById(R.id.tvLedsEnabled);

        // get UI back the needed model information
        mDeviceAddress = getIntent().getStringExtra("DEVICE_IDENTIFIER");

        bleDevice = TordafenApplication.getRxBleClient(this).getBleDevice(mDeviceAddress);

        buildConnectionObservable();

        buttonConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The branch is chosen by the button label, so the label must match the
                // saved-address state. checkIfDeviceIsKnown and both branches below keep the two
                // in step.
                if (buttonConnect.getText().equals(getString(R.string.title_connect))) {
                    // we don't know about the device yet
                    // save the device in shared preferences
                    SharedPreferences.Editor editor = getSharedPreferences(
                            getString(R.string.title_shared_pref_file_name), MODE_PRIVATE).edit();
                    editor.putString(getString(R.string.key_device_address), mDeviceAddress);
                    // commit writes synchronously, so the address is stored before the dashboard
                    // activity starts.
                    editor.commit();

                    // forget device - change button legend in order to provide a user option to delete the device's Bluetooth address
                    buttonConnect.setText(getString(R.string.title_forget));

                    // enable reset imprint button
                    buttonResetImprint.setEnabled(true);
                    buttonResetImprint.setTextColor(Color.parseColor("#4bb494"));
                    Intent intent = new Intent(RingDetailsActivity.this, DashboardActivity.class);

                    startActivity(intent);
                } else {
                    // we may be connected in here
                    // forget device - clear the saved device Bluetooth address
                    SharedPreferences.Editor editor = getSharedPreferences(
                            getString(R.string.title_shared_pref_file_name), MODE_PRIVATE).edit();
                    // This is the same default that getString returns for a missing key. A
                    // forgotten ring and one never saved therefore both compare unequal to
                    // mDeviceAddress in checkIfDeviceIsKnown.
                    editor.putString(getString(R.string.key_device_address), "00:00:00:00:00:00");

                    // trigger the disconnection of the bluetooth device
                    connectionObservable = null;
                    TordafenApplication.getDeviceManager(getApplicationContext()).disconnect();
                    editor.commit();

                    // change button legend to provide a user option to connect the device again
                    buttonConnect.setText(getString(R.string.title_connect));

                    // disable reset imprint button
                    buttonResetImprint.setEnabled(false);
                    buttonResetImprint.setTextColor(Color.LTGRAY);
                }
            }
        });

        buttonExportDatabase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Runtime permission checks exist from API 23 (M). Below that, storage permissions
                // are granted at install time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // perform the action for API level >= 23
                    // check if read and write permissions have been granted
                    if (ContextCompat.checkSelfPermission(RingDetailsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(RingDetailsActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        // everything ok; export database
                        exportDatabasetoSDCard(getApplicationContext());
                    } else {
                        // Request code 1 is matched in onRequestPermissionsResult, which runs the
                        // export once the grant arrives.
                        ActivityCompat.requestPermissions(RingDetailsActivity.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, 1);
                    }
                }
                else {
                    // perform the action for API level < 23
                    // export database
                    exportDatabasetoSDCard(getApplicationContext());
                }
            }

        });

        // Inside this listener, "this" is the anonymous OnClickListener, not the activity.
        // ResetButtonColorListener and ImprintSetAction therefore receive the listener instance.
        buttonResetImprint.setOnClickListener(new ResetImprintClickListener() {
            @Override
            public void onClick(View view) {
                // compute in advance the old and new button colors, to be used in the transition animation
                int colorFrom = ContextCompat.getColor(getApplicationContext(), R.color.bright_red);
                // The animation fades the reset button text from bright_red to colorAccent over
                // 1000 ms. The update listener is added right after start, and it still receives
                // the frame updates that follow.
                int colorTo = ContextCompat.getColor(getApplicationContext(), R.color.colorAccent);
                // initialize the value animator object
                ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                // set animation duration to 1 second
                colorAnimation.setDuration(1000);
                // perform the transition
                colorAnimation.start();
                // add a listener to the color animation to update the button color
                colorAnimation.addUpdateListener(new ResetButtonColorListener(this));
                // execute the reset imprint command
                byte[] commandModeByteArray = new byte[1];
                // A single command byte is written to the command mode characteristic. The write
                // is a one-shot subscription, and an error is printed and shown.
                commandModeByteArray[0] = (byte)0x03;
                // perform writing command mode and display result
                connectionObservable
                        // write the reset imprint command
                        .flatMap(new CommandModeWriter(commandModeByteArray))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ImprintSetAction(this),
                                new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        throwable.printStackTrace();
                                        Toast.makeText(RingDetailsActivity.this, "Reset imprint failed", Toast.LENGTH_SHORT).show();
                                    }

                                });

            }

            private void updateButtonColor(ValueAnimator animator) {
                buttonResetImprint.setTextColor((int) animator.getAnimatedValue());
            }

            public Observable writeCommandMode(byte[] bytes, RxBleConnection connection) {
                return connection.writeCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_COMMAND_MODE, bytes);
            }

            private void onImprintReset(byte[] bytes) {
                setImprint();
            }
        });

        // assign layout information
        Typeface headerTypeFace = Typeface.createFromAsset(getApplicationContext().getAssets(), "Merriweather-Regular.ttf");
        Typeface contentTypeFace = Typeface.createFromAsset(getApplicationContext().getAssets(), "OpenSans-Semibold.ttf");
        // enable custom action bar
        ActionBar actionBar = getSupportActionBar();
        // Inflated with no parent, then set as the action bar's custom view with the title and
        // home icon hidden.
        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.header_device_ring_details, null);
        TextView headerTextView = header.findViewById(R.id.ringDetailsHeader);
        headerTextView.setTypeface(headerTypeFace);
        imageViewRingDetailsBack = header.findViewById(R.id.imageViewRingDetailsBack);
        imageViewRingDetailsHome = header.findViewById(R.id.imageViewRingDetailsHome);
        imageViewRingDetailsHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RingDetailsActivity.this, DashboardActivity.class);
                startActivity(intent);

            }
        });
        imageViewRingDetailsBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RingDetailsActivity.this, ScanActivity.class);
                startActivity(intent);

            }
        });

        switchFlashEraseEnabledValue.setChecked(sharedpreferences.getBoolean(getString(R.string.key_is_flash_erase_enabled), true));
        switchFlashEraseEnabledValue.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every toggle is stored at once with a synchronous commit under
                // key_is_flash_erase_enabled.
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean(getString(R.string.key_is_flash_erase_enabled), isChecked);
                editor.commit();

            }
        });

        tvIdentifier.setTypeface(contentTypeFace);
        tvBatteryLevel.setTypeface(contentTypeFace);
        tvMemoryUsage.setTypeface(contentTypeFace);
        tvReferenceTime.setTypeface(contentTypeFace);
        tvImprinting.setTypeface(contentTypeFace);
        tvLedsEnabled.setTypeface(contentTypeFace);
        tvFlashEraseEnabledLabel.setTypeface(contentTypeFace);
        buttonConnect.setTypeface(contentTypeFace);
        buttonExportDatabase.setTypeface(contentTypeFace);
        buttonResetImprint.setTypeface(contentTypeFace);
        textViewDeviceIdentifierValue.setTypeface(contentTypeFace);
        textViewBatteryLevelValue.setTypeface(contentTypeFace);
        textViewMemoryUsageValue.setTypeface(contentTypeFace);
        textViewReferenceTimeValue.setTypeface(contentTypeFace);
        textViewImprintingValue.setTypeface(contentTypeFace);
        textViewLedsEnabledValue.setTypeface(contentTypeFace);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(header);

        checkIfDeviceIsKnown();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // release the connection observable
        connectionObservable = null;
    }

    /**
     * Back does nothing here. The header icons lead to ScanActivity and DashboardActivity instead.
     */
    @Override
    public void onBackPressed() {
        // BACK button is disabled
    }

    @Override
    public void onPause() {

        // The field is kept for the buttons after a resume. A connection built in onCreate
        // ends at PAUSE through bindUntilEvent.
        super.onPause();
    }

    // region permissions

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Matches the request code passed to requestPermissions in the export button handler.
            case 1: {
                // if request is cancelled, the result set is empty; nothing to do then
                if (grantResults.length > 0) {
                    // Only the first result decides whether the export runs; it is
                    // WRITE_EXTERNAL_STORAGE, as listed first in the request.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        exportDatabasetoSDCard(getApplicationContext());

                    } else {
                        // rights have not been granted, message the user that export failed
                        String toast_permission_error = getString(R.string.toast_permission_error);
                        Toast.makeText(this, toast_permission_error, Toast.LENGTH_SHORT).show();

                    }
                }
                return;
            }
        }
    }

    //endregion

    @Override
    public void onResume() {
        super.onResume();

        // refresh the UI
        if (connectionObservable == null) {
            // onStop nulls the observable, as does the end at PAUSE of a connection built here;
            // a shared connection stays set across a pause.
            buildConnectionObservable();
        }
        // Starts the read chain.
        setDeviceAddress();
    }

    //region callbacks

    private void onNotificationReceived(byte[] bytes) {

    }

    private void notificationHasBeenSetUp() {

    }

    /**
     * Says that the ring could not be read; the read chain stops at the failing step.
     */
    private void onReadFailure(Throwable throwable) {
        Toast.makeText(this, "The ring could not be read", Toast.LENGTH_SHORT).show();
    }

    private void onWriteSuccess() {

    }

    private void onWriteFailure(Throwable throwable) {

    }

    private void onNotificationSetupFailure(Throwable throwable) {

    }

    private void onConnectionFailure(Throwable throwable) {

    }

    //endregion

    @Override
    public void onStop() {

        super.onStop();
        // reset the connection observable as this Activity is going to be halted anyway
        connectionObservable = null;
    }


    /** The reset imprint button's listener, with the activity it works on. */
    public abstract class ResetImprintClickListener implements View.OnClickListener {
        public final RingDetailsActivity outer = RingDetailsActivity.this;
    }
}
