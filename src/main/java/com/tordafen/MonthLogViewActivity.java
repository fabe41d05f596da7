/*
 * Downloads recorded data from a BLE device's flash memory and shows monthly totals beside a
 * calendar. On resume it reads the flash state and, if any bytes are used, runs a chain of
 * callbacks. initiateDownload writes the start command, then downloadMMData and appendMmBlock read
 * 16-byte blocks one at a time until endAddress. The buffer is then decoded into a Recording and
 * saved with the combo reading, the flash is optionally erased, the current time is written, and
 * onDownloadComplete refreshes the calendar. Each step starts the next from its success callback
 * on the main thread, and the key_is_downloading preference stays "Y" from initiateDownload until
 * completion or failure, so onResume does not start a second download meanwhile.
 */
package com.tordafen;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tordafen.model.ComboData;
import com.tordafen.model.Day;
import com.tordafen.model.FlashState;
import com.tordafen.model.MMPointer;
import com.tordafen.model.Recording;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.utils.ConnectionSharingAdapter;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;

public class MonthLogViewActivity extends RxAppCompatActivity {


    /**
     * Default device address used when none is saved; onConnectionError does nothing while it is
     * in use.
     */
    public static final String DUMMY_ADDRESS = "00:00:00:00:00:00";
    private static final String TAG = "MonthLogViewActivity";
    public List<MMPointer> data = new ArrayList<>();
    /**
     * Payload bytes collected so far, in block order; cleared by initiateDownload and decoded into
     * a Recording once startAddress is no longer below endAddress.
     */
    public List<Byte> buffer = new ArrayList<>();
    // The progress bar used to show a recording download
    public ProgressBar progressBar;
    // The calendar view to be shown
    public CalendarView calendarView;
    public TextView tvMonth;
    public TextView tvAggMMLevelValue;
    public TextView tvAggTimeValue;
    public TextView tvAggStepsValue;
    public TextView monthMMLevelLabel, monthMMLevelUnitLabel, monthStepsLabel, monthStepsUnitLabel, monthTimeLabel, monthTimeUnitLabel;
    public SharedPreferences sharedPreferences;
    public ImageView imageViewMonthBack;
    public ViewGroup actionBarLayout;
    /**
     * Next flash address to read; moves up by 16 after every valid block read.
     */
    public int startAddress;
    /**
     * Exclusive end of the read range: the start address plus the used length taken from the flash
     * state.
     */
    public int endAddress;
    /**
     * Length requested by initiateDownload; it is the divisor for the progress percentage.
     */
    public int totalDownloadSize = 0;
    /**
     * Mirrors the key_is_downloading preference as read in onCreate and onResume; when true,
     * onResume shows a toast instead of reading the flash state.
     */
    public boolean downloading = false;
    /**
     * Days whose aggregates are shown; replaced through setDays, which refreshes the totals.
     */
    public List<Day> days = new ArrayList<>();
    private TextView tvSun, tvMon, tvTue, tvWed, tvThu, tvFri, tvSat;
    // Main entry point to any Rx usage
    private Observable<RxBleConnection> connectionObservable;
    // Used to control the connection so that we can release the connection
    private PublishSubject<Void> disconnectTriggerSubject = PublishSubject.create();
    private RxBleDevice bleDevice;
    private String mDeviceAddress;
    private String mBluetoothDeviceAddress = "00:00:00:00:00:00";


    /**
     * Each of the four command-mode helpers writes the given bytes to the same characteristic and
     * emits the written value; they differ only in name.
     */
    public static Observable<byte[]> writeCommandModeBytes(byte[] data, RxBleConnection rxBleConnection) {
        return rxBleConnection.writeCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_COMMAND_MODE, data);
    }

    /**
     * Each read helper emits one value read from its characteristic on the given connection.
     */
    public static Observable<byte[]> readComboCharacteristic(RxBleConnection rxBleConnection) {
        return rxBleConnection.readCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_COMBO);
    }

    public static Observable<byte[]> readDataCharacteristic(RxBleConnection rxBleConnection) {
        return rxBleConnection.readCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_DATA);
    }

    public static Observable<byte[]> writeDateTime(byte[] dtStamp, RxBleConnection rxBleConnection) {
        return rxBleConnection.writeCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_DATETIME, dtStamp);
    }

    public static Observable<byte[]> writeCommandModeData(byte[] data, RxBleConnection rxBleConnection) {
        return rxBleConnection.writeCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_COMMAND_MODE, data);
    }

    public static Observable<byte[]> writeCommandModeStop(byte[] data, RxBleConnection rxBleConnection) {
        return rxBleConnection.writeCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_COMMAND_MODE, data);
    }

    public static Observable<byte[]> writeCommandModeStart(byte[] data, RxBleConnection rxBleConnection) {
        return rxBleConnection.writeCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_COMMAND_MODE, data);
    }

    /**
     * Empty onNext sink, used where a write's result is not needed.
     */
    public static void logBytes(byte[] bytes) {
    }

    public static Observable<byte[]> readFlashState(RxBleConnection rxBleConnection) {
        return rxBleConnection.readCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_FLASH_STATE);
    }

    public static void logBytesValue(byte[] value) {
    }

    // Start initDownload
    // Start downloadMMData
    // Start readMMData
    // End

    private void clearSubscription() {
        // Ends a download without saving: writes the single byte 0 to command mode, drops the
        // connection reference so later steps that check for null do nothing, and resets the
        // downloading flag to "N".
        byte[] value = new byte[1];
        value[0] = (byte) 0;

        connectionObservable
                .flatMap(
                        rxBleConnection -> writeCommandModeStop(value, rxBleConnection)
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(MonthLogViewActivity::logBytes,
                        (Throwable throwable) -> onWriteFailure(throwable));
        // The write above is already subscribed, so nulling the field afterwards does not cancel
        // it.
        connectionObservable = null;
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.title_shared_pref_file_name), MODE_PRIVATE);
        SharedPreferences.Editor spe = sharedPref.edit();
        spe.putString(getString(R.string.key_is_downloading), "N");
        spe.commit();
    }

    private void connect() {
        if (!isConnected()) {
            // Builds the observable only when not already connected; takeUntil ends it when
            // disconnectTriggerSubject emits, bindUntilEvent ends it at the activity's pause, and
            // ConnectionSharingAdapter lets every subscriber reuse one connection instead of
            // opening its own.
            connectionObservable = bleDevice.establishConnection(this, false)
                    .takeUntil(disconnectTriggerSubject)
                    .compose(bindUntilEvent(ActivityEvent.PAUSE))
                    .compose(new ConnectionSharingAdapter())
                    .doOnError((Throwable throwable) -> onConnectionError(throwable));
        }
    }

    /**
     * Drives the block loop: appendMmBlock calls back here after each accepted block, so reads run
     * one after another while startAddress is below endAddress. After that the buffer is decoded,
     * the combo characteristic is read for the value passed to setAa, the recording is saved,
     * command mode is given the byte 0, and eraseFlash continues the chain.
     */
    private void downloadMMData() {
        if (startAddress < endAddress) {
            readMMData();

        } else {
            progressBar.setProgress(100);
            // The boxed list is unboxed into a byte array because Recording.decode takes
            // primitives.
            Byte[] tempBuffer = new Byte[buffer.size()];
            buffer.toArray(tempBuffer);
            final Recording recording = Recording.decode(toPrimitives(tempBuffer));

            connectionObservable
                    .flatMap(MonthLogViewActivity::readComboCharacteristic)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            combo -> {
                                ComboData comboData = new ComboData(combo);
                                // Rounds to the nearest whole number before the int cast, e.g.
                                // 41.5 becomes 42.
                                recording.setAa((int) Math.round(comboData.getAa()));
                                DatabaseHandler dh = new DatabaseHandler(getApplicationContext());

                                dh.saveRecording(recording);
                                byte[] value = new byte[1];
                                value[0] = (byte) 0;

                                connectionObservable
                                        .flatMap(
                                                rxBleConnection -> writeCommandModeBytes(value, rxBleConnection)
                                        )
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(MonthLogViewActivity::logBytesValue,
                                                (Throwable throwable) -> onWriteFailure(throwable));

                                // eraseFlash carries the chain on to setReferenceTime and finally
                                // onDownloadComplete.
                                eraseFlash();
                            },
                            throwable -> {
                                onReadFailure(throwable);
                            }
                    );
        }
    }

    /**
     * Performs the same save, command-mode write and eraseFlash as the end of downloadMMData,
     * using combo bytes that were already read.
     */
    private void saveDownloadedRecording(final Recording recording, final Byte[] bytesBuffer, byte[] combo) {
        ComboData comboData = new ComboData(combo);
        recording.setAa((int) Math.round(comboData.getAa()));
        DatabaseHandler dh = new DatabaseHandler(getApplicationContext());

        dh.saveRecording(recording);
        byte[] value = new byte[1];
        value[0] = (byte) 0;

        connectionObservable
                .flatMap(
                        rxBleConnection -> writeCommandModeBytes(value, rxBleConnection)
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(MonthLogViewActivity::logBytesValue,
                        (Throwable throwable) -> onWriteFailure(throwable));

        eraseFlash();

    }

    /**
     * Continues after the save: when key_is_flash_erase_enabled is true, which is also its value
     * when unset, writes the single byte 2 to command mode and sets the reference time once that
     * write succeeds; otherwise it sets the reference time at once. With a null connection nothing
     * is written.
     */
    private void eraseFlash() {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.title_shared_pref_file_name), MODE_PRIVATE);
        boolean delete = sharedPref.getBoolean(getString(R.string.key_is_flash_erase_enabled), true);

        if (delete) {
            byte[] data = new byte[1];
            data[0] = (byte) 2;

            if (connectionObservable != null) {
                connectionObservable
                        .flatMap(
                                rxBleConnection -> writeCommandModeData(data, rxBleConnection)
                        )
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                this::logAndSetReferenceTime,
                                throwable -> onWriteFailure(throwable)
                        );

            }

        } else {
            setReferenceTime();
        }

    }

    /**
     * Success callback of the erase write; the response bytes are ignored.
     */
    private void logAndSetReferenceTime(byte[] data) {
        setReferenceTime();

    }

    /**
     * Starts a download of length bytes from start. It marks key_is_downloading "Y" first so
     * onResume will not start a second one, resets the buffer and range, writes the start command,
     * and begins the block loop once that write succeeds.
     */
    private void initiateDownload(final int start, final int length) {

        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.title_shared_pref_file_name), MODE_PRIVATE);
        SharedPreferences.Editor spe = sharedPref.edit();
        spe.putString(getString(R.string.key_is_downloading), "Y");
        spe.commit();

        progressBar.setVisibility(View.VISIBLE);

        totalDownloadSize = length;
        buffer.clear();
        startAddress = start;
        endAddress = start + length;

        // Command 1 followed by the start address, high byte first.
        final byte[] data = new byte[3];
        data[0] = 1;
        // For example, start 0x0130 gives {1, 0x01, 0x30}; each cast keeps only the low 8 bits of
        // its shifted value.
        data[1] = (byte) (start >> 8);
        data[2] = (byte) (start);

        if (connectionObservable != null) {

            connectionObservable
                    .flatMap(rxBleConnection -> writeCommandModeStart(data, rxBleConnection))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        downloadMMData();
                    }, throwable -> {
                        // Handle an error here.
                        onWriteFailure(throwable);
                    });
        }

    }

    private boolean isConnected() {
        // Compares the current state only, so a device that is still connecting counts as not
        // connected.
        return bleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED;

    }

    private void logAndDownloadMMData(byte[] data) {
        // Success-callback form of downloadMMData that ignores the written bytes.
        downloadMMData();

    }

    private void onConnectionError(Throwable throwable) {
        // Acts only when a real address is saved, posting a two-second CountDownTimer with
        // one-second ticks to the main looper; both of its callbacks are empty.
        if (!mDeviceAddress.equals(DUMMY_ADDRESS)) {

            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    new CountDownTimer(2000, 1000) {
                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {

                        }
                    }.start();

                }
            });

        }
    }

    private void readMMData() {
        // Reads one block from the data characteristic and hands it to appendMmBlock, which checks
        // the block's address before continuing. With a null connection, for example after
        // clearSubscription, the loop stops.
        if (connectionObservable != null) {

            connectionObservable
                    .flatMap(MonthLogViewActivity::readDataCharacteristic)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::appendMmBlock, this::onReadFailure);


        }
    }

    /**
     * Appends a block's payload if its address matches and moves on to the next block; a rejected
     * block ends the download.
     */
    private void appendMmBlock(final byte[] block) {

        if (validateBlock(block, startAddress)) {

            // The first 2 bytes are the address, skip that ...
            buffer.addAll(Arrays.asList(toObjects(Arrays.copyOfRange(block, 2, 18))));

        } else {
            // A rejected block ends the download unsaved: command mode is left and the ring keeps
            // its minutes, unerased, for the next download.
            clearSubscription();
            setProgressBarInvisible();
            return;
        }

        // Advances by the 16 payload bytes just appended, e.g. after the block at 0x0020 the next
        // expected address is 0x0030.
        startAddress += 16;

        // Float division avoids integer truncation; e.g. 144 of 288 bytes gives 50.
        int percentage = Math.round((float) buffer.size() / totalDownloadSize * 100f);

        progressBar.setProgress(percentage);

        downloadMMData();
    }

    /**
     * Boxes each byte so the array can be added to the List<Byte> buffer.
     */
    private Byte[] toObjects(byte[] bytesPrim) {
        Byte[] bytes = new Byte[bytesPrim.length];

        int i = 0;
        for (byte b : bytesPrim) bytes[i++] = b; //Autoboxing

        return bytes;
    }

    /**
     * Unboxes element by element; a null element would throw NullPointerException.
     */
    private byte[] toPrimitives(Byte[] oBytes) {

        byte[] bytes = new byte[oBytes.length];

        for (int i = 0; i < oBytes.length; i++) {
            bytes[i] = oBytes[i];
        }
        return bytes;
    }

    /**
     * A failed step ends the download: the flag returns to "N", so a later resume starts again.
     */
    private void onReadFailure(Throwable throwable) {
        throwable.printStackTrace();
        // Uses the sharedPreferences field set in onCreate, which is the same file the other
        // methods open by name.
        sharedPreferences.edit().putString(getString(R.string.key_is_downloading), "N").commit();
        setProgressBarInvisible();
    }

    private void onWriteFailure(Throwable throwable) {
        // Write errors share the read handling, so any failed step resets the flag and hides the
        // progress bar.
        onReadFailure(throwable);
    }

    /**
     * Because super is not called, the default finishing of the activity never runs.
     */
    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }

    /**
     * Decodes two unsigned 16-bit big-endian values: used from bytes 0–1 and total from bytes 2–3.
     * Masking with 0xff stops sign extension, so 0x80 counts as 128 and not -128. For example,
     * {0x01, 0x20, 0x40, 0x00} gives used 288 and total 16384, which starts a download of 288
     * bytes from address 0.
     */
    private void parseFlashState(byte[] data) {
        // Data Format (Used,Total)
        FlashState flashState = new FlashState();

        flashState.setUsed(new Integer(data[0] & 0xff).intValue() << 8
                | new Integer(data[1] & 0xff).intValue());
        flashState.setTotal(new Integer(data[2] & 0xff).intValue() << 8
                | new Integer(data[3] & 0xff).intValue());

        // Now we have read the flash state, lets read and display the data.
        if (flashState.getUsed() > 0) {
            initiateDownload(0, flashState.getUsed());
        }

    }

    /**
     * Updates the time-weighted average MM level over all days and displays it.
     */
    private void updateMmLevel() {
        // Each level is weighted by its day's time; e.g. level 40 over 30 and level 70 over 90
        // gives 7500 / 120 = 62.5, shown as 62 because the cast truncates. If every day has zero
        // time, the average stays 0.
        double avgMM = 0;
        double[] sums = {0, 0};

        if (days.size() > 0) {
            // Recalculation of MM Level for each month and display
            for (Day day : days) {
                sums[0] += day.getLevel() * day.getTime();
                sums[1] += day.getTime();
            }

            if (sums[1] > 0) {
                avgMM = sums[0] / sums[1];
            }

            int avgMMRoundedValue = (int) avgMM;

            tvAggMMLevelValue.setText(String.valueOf(avgMMRoundedValue));
        } else {
            // An empty list shows a dash rather than 0.
            tvAggMMLevelValue.setText("-");
        }
    }

    /**
     * Updates the total steps for all days and displays them.
     */
    private void updateSteps() {
        int steps = 0;
        for (Day day : days) {
            steps += day.getSteps();
        }

        // Only this method checks its view for null.
        if (tvAggStepsValue != null) {
            tvAggStepsValue.setText(String.valueOf(steps));
        }
    }

    /**
     * Updates the total time for all days and displays it in hours.
     */
    private void updateTotalTime() {
        int time = 0;
        for (Day day : days) {
            time += day.getTime();
        }

        // Integer division by 60 drops the remainder; e.g. a total of 150 shows 2.
        tvAggTimeValue.setText(String.valueOf(time / 60));
    }

    private boolean validateBlock(final byte[] block, final int startAddress) {
        // Accepts only 18-byte blocks whose first two bytes, read as an unsigned big-endian
        // address, equal the expected one; e.g. a block starting {0x00, 0x20} passes when
        // startAddress is 32. Bytes 2 to 17 are the payload.
        return (block.length == 18 && ((block[0] & 0xff) << 8 | (block[1] & 0xff)) == startAddress);
    }

    /**
     * Called once the reference time has been written; ends the download.
     */
    private void onDownloadComplete(byte[] timeBytes, byte[] response) {

        // This is the last step of the chain: it redraws the calendar and then clears the
        // downloading flag that initiateDownload set.
        progressBar.setProgress(100);
        progressBar.setVisibility(View.INVISIBLE);
        calendarView.updateCalendar();

        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.title_shared_pref_file_name), MODE_PRIVATE);
        SharedPreferences.Editor spe = sharedPref.edit();
        spe.putString(getString(R.string.key_is_downloading), "N");
        spe.commit();
    }

    /**
     * Override of activity onCreate().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();

        // The progress bar and month title are looked up in this inflated header, not in the
        // content layout set further down.
        actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.header_month_log, null);

        tvMonth = actionBarLayout.findViewById(R.id.tvMonth);
        Typeface custom_font = Typeface.createFromAsset(getApplicationContext().getAssets(), "Merriweather-Regular.ttf");
        tvMonth.setTypeface(custom_font);

        imageViewMonthBack = actionBarLayout.findViewById(R.id.imageViewMonthBack);

        imageViewMonthBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MonthLogViewActivity.this, DashboardActivity.class);
                startActivity(intent);
            }
        });


        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarLayout);

        // The custom view's parent is the Toolbar; zeroing its padding and content insets lets the
        // header use the full width.
        Toolbar parent = (Toolbar) actionBarLayout.getParent();
        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0, 0);

        setContentView(R.layout.activity_month_log_view);

        tvAggMMLevelValue = findViewById(R.id.tvAggMMLevelValue);
        tvAggTimeValue = findViewById(R.id.tvAggTimeValue);
        tvAggStepsValue = findViewById(R.id.tvAggStepsValue);

        monthMMLevelLabel = findViewById(R.id.monthMMLevelLabel);
        monthMMLevelUnitLabel = findViewById(R.id.monthMMLevelUnitLabel);
        monthStepsLabel = findViewById(R.id.monthStepsLabel);
        monthStepsUnitLabel = findViewById(R.id.monthStepsUnitLabel);
        monthTimeLabel = findViewById(R.id.monthTimeLabel);
        monthTimeUnitLabel = findViewById(R.id.monthTimeUnitLabel);

        Typeface font = Typeface.createFromAsset(getApplicationContext().getAssets(), "OpenSans-Semibold.ttf");
        tvAggMMLevelValue.setTypeface(font);
        tvAggTimeValue.setTypeface(font);
        tvAggStepsValue.setTypeface(font);

        tvSun = findViewById(R.id.tvSun);
        tvMon = findViewById(R.id.tvMon);
        tvTue = findViewById(R.id.tvTue);
        tvWed = findViewById(R.id.tvWed);
        tvThu = findViewById(R.id.tvThu);
        tvFri = findViewById(R.id.tvFri);
        tvSat = findViewById(R.id.tvSat);

        tvSun.setTypeface(font);
        tvMon.setTypeface(font);
        tvTue.setTypeface(font);
        tvWed.setTypeface(font);
        tvThu.setTypeface(font);
        tvFri.setTypeface(font);
        tvSat.setTypeface(font);

        monthMMLevelLabel.setTypeface(font);
        monthMMLevelUnitLabel.setTypeface(font);
        monthStepsLabel.setTypeface(font);
        monthStepsUnitLabel.setTypeface(font);
        monthTimeLabel.setTypeface(font);
        monthTimeUnitLabel.setTypeface(font);

        progressBar = actionBarLayout.findViewById(R.id.progressBarMonthLog);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        setProgressBarInvisible();

        calendarView = findViewById(R.id.calendar_view);
        GridView grid = calendarView.findViewById(R.id.calendar_grid);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The tapped cell's date is passed to DayLogViewActivity as a string formatted
                // down to the hour, under the extra key "date".
                Date date = ((CalendarView.DateAndColorCell) parent.getItemAtPosition(position)).date;

                SimpleDateFormat stf = new SimpleDateFormat("yyyy-MM-dd HH");

                Intent intent = new Intent(getApplicationContext(), DayLogViewActivity.class);
                intent.putExtra("date", stf.format(date));

                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        calendarView.updateCalendar();

        calendarView.setOnTouchListener(new OnSwipeTouchListener(this));

        sharedPreferences = getSharedPreferences(getString(R.string.title_shared_pref_file_name), MODE_PRIVATE);

        // Falls back to DUMMY_ADDRESS when no device has been saved, which also makes
        // onConnectionError do nothing.
        mDeviceAddress = sharedPreferences.getString(getString(R.string.key_device_address), DUMMY_ADDRESS);

        String isDownloading = sharedPreferences.getString(getString(R.string.key_is_downloading), "N");

        // The flag can still be "Y" here if a download was running when the activity was
        // recreated; the application resets it to "N" when the process starts.
        if (isDownloading.equalsIgnoreCase("Y")) {
            downloading = true;
        } else {
            downloading = false;
        }

        // Only the device object is obtained here; onResume takes its connection observable from
        // DeviceManager.
        bleDevice = TordafenApplication.getRxBleClient(this).getBleDevice(mDeviceAddress);
        setProgressBarInvisible();


    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the flag because a download may have started or ended while the activity was
        // paused.
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.title_shared_pref_file_name), MODE_PRIVATE);
        String isDownloading = sharedPref.getString(getString(R.string.key_is_downloading), "N");

        if (isDownloading.equalsIgnoreCase("Y")) {
            downloading = true;
        } else {
            downloading = false;
        }

        // Replaces any observable held from before; when DeviceManager returns null, nothing is
        // read.
        connectionObservable = TordafenApplication.getDeviceManager(this).getConnectionObservable(bleDevice);

        // Reads the flash state only when no download is marked in progress, so resuming during a
        // transfer does not restart it from address 0.
        if (connectionObservable != null && !downloading) {
            connectionObservable
                    .flatMap(MonthLogViewActivity::readFlashState)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(data -> {

                        FlashState flashState = new FlashState();
                        // Same decoding as parseFlashState: unsigned big-endian used and total
                        // values.
                        flashState.setUsed(new Integer(data[0] & 0xff).intValue() << 8
                                | new Integer(data[1] & 0xff).intValue());
                        flashState.setTotal(new Integer(data[2] & 0xff).intValue() << 8
                                | new Integer(data[3] & 0xff).intValue());

                        // Now we have read the flash state, lets read and display the data.
                        if (flashState.getUsed() > 0) {
                            initiateDownload(0, flashState.getUsed());
                        }
                    }, this::onReadFailure);
        } else if (downloading) {
            Toast.makeText(this, R.string.data_transfer_in_progress, Toast.LENGTH_LONG).show();

        }

    }

    public void setDays(List<Day> days) {
        // Keeps the caller's list without copying, then refreshes all three totals from it.
        this.days = days;
        updateSteps();
        updateTotalTime();
        updateMmLevel();
    }

    public void setProgressBarInvisible() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Writes the current time as whole seconds since the epoch in 4 big-endian bytes, keeping only
     * the low 32 bits. On success, onDownloadComplete ends the download.
     */
    public void setReferenceTime() {

        Calendar cal = Calendar.getInstance();
        long timeStamp = cal.getTimeInMillis();

        timeStamp = timeStamp / 1000;
        final byte[] dtStamp = new byte[4];
        dtStamp[0] = (byte) ((timeStamp >> 24) & 0xFF);
        dtStamp[1] = (byte) ((timeStamp >> 16) & 0xFF);
        dtStamp[2] = (byte) ((timeStamp >> 8) & 0xFF);
        dtStamp[3] = (byte) (timeStamp & 0xFF);

        if (connectionObservable != null) {
            connectionObservable
                    .flatMap(rxBleConnection -> writeDateTime(dtStamp, rxBleConnection))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            response -> onDownloadComplete(dtStamp, response),
                            throwable -> onWriteFailure(throwable)
                    );

        }

    }

    public void updateActionBarTitle(String title) {
        tvMonth.setText(title);
    }

}
