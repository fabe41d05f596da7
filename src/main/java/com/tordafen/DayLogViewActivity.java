/*
 * Shows one 24-hour window of stored readings, with their point count, rounded average and step
 * count, and pulls new readings from a BLE device through RxAndroidBle. setDate loads the window
 * around currentDate from DatabaseHandler and gives flowerView the half picked by the day flag. On
 * each resume, unless the stored downloading flag is "Y", the flash state is read, and a used
 * count above zero starts a chain of callbacks: start command, repeated 18-byte block reads, a
 * combo read, saving the decoded Recording, a stop command, then either an erase command or a
 * direct reference-time write. Each step starts the next from its success callback on the main
 * thread, and they share startAddress, endAddress and buffer. Any failure sets the flag back to
 * "N" and hides the progress bar.
 */
package com.tordafen;

import app.ble.DayByteLogger;
import app.ble.DateTimeWriter;
import app.ble.DayCommandModeWriter;
import app.ble.DayReferenceTimeSetter;
import app.ble.LogBytesDayLogAction;
import app.ble.ReadComboDayLogFunc;
import app.ble.ReadDataDayLogFunc;
import app.ble.ReadFlashStateDayLogFunc;
import app.ble.WriteCommandModeStartDayLogFunc;
import app.ble.WriteCommandModeEraseDayLogFunc;
import app.ble.WriteCommandModeStopDayLogFunc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

/**
 * Download position and buffer live in fields because each BLE callback continues from where the
 * previous one stopped; only one block read is started at a time, from the previous block's
 * callback.
 */
public class DayLogViewActivity extends RxAppCompatActivity {

    private final static String TAG = "DayLogViewActivity";
    public final static String DUMMY_ADDRESS = "00:00:00:00:00:00";
    public Date currentDate;
    private FlowerView flowerView;
    /**
     * Points of the current window as returned by moodLevel; the binary search in updateFlowerData
     * relies on them being ordered by getT.
     */
    public List<MMPointer> data = new ArrayList<>();
    private ImageView imageViewDayBack;
    public ViewGroup actionBarLayout;
    public TextView tvDay;
    public TextView tvDayMMValue, tvDayTimeValue, tvDayStepsValue;
    public TextView dayMMLevelLabel, dayMMLevelUnitLabel;
    public TextView dayStepsLabel, dayStepsUnitLabel;
    public TextView dayTimeLabel, dayTimeUnitLabel;
    /**
     * True when currentDate's hour is 6 to 17; it picks which half of data reaches flowerView and
     * which title is shown.
     */
    public boolean day = false;
    public SharedPreferences sharedPreferences;
    public ProgressBar progressBar;

    /**
     * Mirrors the stored key_is_downloading flag ("Y" or "N"); a true value stops onResume from
     * starting a second download.
     */
    public boolean downloading = false;

    /**
     * Shared connection from the device manager; it may be null, and clearSubscription sets it to
     * null, after which readMMData, eraseFlash and setReferenceTime send nothing.
     */
    private Observable<RxBleConnection> connectionObservable;

    private RxBleDevice bleDevice;

    // download specific parameters
    public int startAddress, endAddress;
    /**
     * Payload bytes gathered across blocks, 16 per accepted block; cleared at the start of every
     * download and decoded as one Recording once startAddress reaches endAddress.
     */
    public List<Byte> buffer = new ArrayList<>();
    /**
     * Used count from the flash state; it serves both as the address span from startAddress to
     * endAddress and as the byte total for the progress percentage.
     */
    public int totalDownloadSize = 0;
    public int stepCount;
    private BluetoothLeService mBluetoothLeService;
    private String mDeviceAddress;

    private String mBluetoothDeviceAddress = "00:00:00:00:00:00";
    /**
     * Hour-precision format for the "date" extra; kk is the 1 to 24 hour field.
     */
    public SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd kk");
    public SimpleDateFormat simpleDateFormatToDisplay = new SimpleDateFormat("dd MMMM");

    /**
     * An item emitted on this subject ends the connection built in connect(), through takeUntil.
     */
    private PublishSubject<Void> disconnectTriggerSubject = PublishSubject.create();

    public List<Day> days = new ArrayList<>();

    /**
     * The command-mode, date-time and read helpers each wrap one characteristic operation on the
     * given connection; the returned observable performs it only once subscribed.
     */
    public static Observable writeCommandModeArray(byte[] operation, RxBleConnection connection) {

        return connection.writeCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_COMMAND_MODE, operation);
    }

    public static Observable writeCommandModeBytes(byte[] operation, RxBleConnection connection) {
        return connection.writeCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_COMMAND_MODE, operation);
    }

    public static Observable writeCommandModeValue(byte[] operation, RxBleConnection connection) {
        return connection.writeCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_COMMAND_MODE, operation);
    }

    public static Observable writeCommandMode(byte[] operation, RxBleConnection connection) {
        return connection.writeCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_COMMAND_MODE, operation);
    }


    public static Observable writeDateTime(byte[] input, RxBleConnection connection) {
        return connection.writeCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_DATETIME, input);
    }

    public static Observable readFlashState(RxBleConnection connection) {
        return connection.readCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_FLASH_STATE);
    }

    public static Observable readData(RxBleConnection connection) {

        return connection.readCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_DATA);
    }

    public static Observable readCombo(RxBleConnection connection) {
        return connection.readCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_COMBO);
    }

    public static void logBytes(byte[] in) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day_log_view);

        sharedPreferences = getSharedPreferences(getString(R.string.title_shared_pref_file_name), Context.MODE_PRIVATE);
        mDeviceAddress = sharedPreferences.getString(getString(R.string.key_device_address), "00:00:00:00:00:00");
        // Only the stored string "Y", in any letter case, counts as a download in progress; a
        // missing key reads as "N".
        downloading = sharedPreferences.getString(getString(R.string.key_is_downloading), "N").equalsIgnoreCase("Y");

        bleDevice = TordafenApplication.getRxBleClient(this).getBleDevice(mDeviceAddress);

        tvDayMMValue = findViewById(R.id.tvDayMMValue);
        tvDayTimeValue = findViewById(R.id.tvDayTimeValue);
        tvDayStepsValue = findViewById(R.id.tvDayStepsValue);

        String dateString = getIntent().getStringExtra("date");
        Calendar calendar = Calendar.getInstance();

        // Without a "date" extra the current time is formatted and parsed back, which drops
        // minutes and seconds, so the window and hour checks start from a whole hour.
        if (dateString == null) {
            dateString = simpleDateFormat.format(new Date());
        }

        try {
            calendar.setTime(simpleDateFormat.parse(dateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        currentDate = calendar.getTime();

        final ActionBar ab = getSupportActionBar();

        LayoutInflater mInflater = getLayoutInflater();
        actionBarLayout = (ViewGroup) mInflater.inflate(R.layout.header_day_log, null);

        tvDay = actionBarLayout.findViewById(R.id.tvDay);

        // Overwritten by setDate below, which sets the day or night title.
        tvDay.setText(simpleDateFormatToDisplay.format(calendar.getTime()));

        Typeface titlefont = Typeface.createFromAsset(getApplicationContext().getAssets(), "Merriweather-Regular.ttf");
        tvDay.setTypeface(titlefont);
        // A tap on the date title opens the month calendar, whose day taps lead back here.
        tvDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DayLogViewActivity.this, MonthLogViewActivity.class));
            }
        });

        imageViewDayBack = actionBarLayout.findViewById(R.id.imageViewDayBack);

        imageViewDayBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DayLogViewActivity.this, DashboardActivity.class);
                startActivity(intent);
            }
        });

        dayMMLevelLabel = findViewById(R.id.dayMMLevelLabel);
        dayMMLevelUnitLabel = findViewById(R.id.dayMMLevelUnitLabel);
        dayStepsLabel = findViewById(R.id.dayStepsLabel);
        dayStepsUnitLabel = findViewById(R.id.dayStepsUnitLabel);
        dayTimeLabel = findViewById(R.id.dayTimeLabel);
        dayTimeUnitLabel = findViewById(R.id.dayTimeUnitLabel);


        Typeface type = Typeface.createFromAsset(getApplicationContext().getAssets(), "OpenSans-Semibold.ttf");
        dayMMLevelLabel.setTypeface(type);
        dayMMLevelUnitLabel.setTypeface(type);
        dayStepsLabel.setTypeface(type);
        dayStepsUnitLabel.setTypeface(type);
        dayTimeLabel.setTypeface(type);
        dayTimeUnitLabel.setTypeface(type);
        tvDayMMValue.setTypeface(type);
        tvDayTimeValue.setTypeface(type);
        tvDayStepsValue.setTypeface(type);

        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayShowTitleEnabled(false); // disable the default title element
        ab.setDisplayShowCustomEnabled(true);
        ab.setCustomView(actionBarLayout);

        // The custom view's parent is the support Toolbar; zeroing its padding and content insets
        // lets the header span the full width.
        Toolbar parent = (Toolbar) actionBarLayout.getParent();
        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0, 0);

        // flowerView and tvDay must be assigned before setDate, which writes to both.
        flowerView = findViewById(R.id.flowerView);
        setDate(calendar.getTime());

        // Assigned after setDate; setDate never touches progressBar, while the download callbacks
        // do.
        progressBar = actionBarLayout.findViewById(R.id.progressBarDayLog);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        setProgressBarInvisible();
    }

    /**
     * Compares the library's connection state with CONNECTED; connect() uses it to avoid building
     * a second connection.
     */
    private boolean isConnected() {
        return bleDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED;
    }


    public void setProgressBarInvisible() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read from storage on every resume, so a flag written by the download chain since
        // onCreate is honoured.
        downloading = getSharedPreferences(getString(R.string.title_shared_pref_file_name), Context.MODE_PRIVATE).getString(getString(R.string.key_is_downloading), "N").equalsIgnoreCase("Y");
        // May be null; then no download starts, and the toast appears only when a download is
        // flagged.
        connectionObservable = TordafenApplication.getDeviceManager(this).getConnectionObservable(bleDevice);

        if (connectionObservable != null && !downloading) {
            connectionObservable.flatMap(ReadFlashStateDayLogFunc.instance).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<byte[]>() {
                @Override
                public void call(byte[] output) {
                    // handle read response
                    FlashState flashState = new FlashState();
                    // Bytes 0-1 and 2-3 are big-endian 16-bit counts; for example 0x01 0x40 gives
                    // used = 320, which downloads addresses 0 to 319 in 20 blocks of 16.
                    flashState.setUsed((new Integer(output[0] & 0xff) << 8) | new Integer(output[1] & 0xff));
                    flashState.setTotal((new Integer(output[2] & 0xff) << 8) | new Integer(output[3] & 0xff));

                    // A used count of zero means nothing to download, and the flag stays as it
                    // was.
                    if (flashState.getUsed() > 0) {
                        initiateDownload(0, flashState.getUsed());
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    onReadFailure(throwable);
                }

            });
        } else if (downloading) {
            Toast.makeText(this, R.string.data_transfer_in_progress, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Loads the window that holds date, then derives the day flag, title, flower points, displayed
     * time, rounded average of getV and step count from it.
     */
    public void setDate(Date date) {
        currentDate = date;

        Date[] interval = timeInterval(date);

        Date start = interval[0];
        Date end = interval[1];

        DatabaseHandler db = new DatabaseHandler(getApplicationContext());
        data = db.moodLevel(start, end);

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        int hour = cal.get(Calendar.HOUR_OF_DAY);

        // Hours 6 to 17 count as day; for example 18:00 and 05:00 both give night.
        day = hour >= 6 && hour < 18;

        flowerView.setDay(day);

        stepCount = db.stepCount(start, end);
        if (!day) {
            tvDay.setText(TimeUtils.getLogNightTitle(cal.getTimeInMillis()));
        } else {
            tvDay.setText(TimeUtils.getLogDayTitle(cal.getTimeInMillis()));
        }

        updateFlowerData();

        // Each point counts as one second, so 125 points read 02:05.
        setTotalTime(data.size());
        if (data.size() > 0) {
            float mm_value = 0;
            for (MMPointer p : data)
                mm_value += p.getV();
            // Sum divided by count, rounded to a whole number: values 40, 45 and 51 give 136 / 3 =
            // 45.33, shown as 45.
            mm_value = Math.round(mm_value / data.size());
            tvDayMMValue.setText(String.valueOf((int) mm_value));
        } else {
            // An empty window shows a dash rather than a zero average.
            tvDayMMValue.setText("-");
        }

        tvDayStepsValue.setText(String.valueOf(stepCount));
    }

    /**
     * Sends the phone's current time as whole seconds since the Unix epoch, big-endian in four
     * bytes, keeping only the low 32 bits; 0x12345678 becomes 12 34 56 78. Its success is treated
     * as the end of the download.
     */
    public void setReferenceTime() {
        Calendar cal = Calendar.getInstance();
        long referenceTime = cal.getTimeInMillis() / 1000;

        byte[] timeBytes = new byte[4];
        timeBytes[0] = (byte) ((referenceTime >> 24) & 0xFF);
        timeBytes[1] = (byte) ((referenceTime >> 16) & 0xFF);
        timeBytes[2] = (byte) ((referenceTime >> 8) & 0xFF);
        timeBytes[3] = (byte) ((referenceTime) & 0xFF);


        // With no connection the time is not sent and onDownloadComplete is not reached.
        if (connectionObservable != null) {
            connectionObservable.flatMap(new DateTimeWriter(timeBytes)).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<byte[]>() {
                @Override
                public void call(byte[] output) {
                    onDownloadComplete(timeBytes, output);
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    onWriteFailure(throwable);
                }
            });

        }

    }

    /**
     * Integer division and remainder split size; 59 gives 00:59 and 3600 gives 60:00, as minutes
     * are not capped.
     */
    private void setTotalTime(int size) {
        int minutes = size / 60;
        int seconds = size % 60;

        tvDayTimeValue.setText(String.format("%02d:%02d", minutes, seconds));
    }


    /**
     * Binary-searches data, ordered by getT, for the boundary where t passes 12 * 3600, then gives
     * the day flower the points before it and the night flower the points after it.
     */
    public void updateFlowerData() {
        if (data.size() == 0) {
            flowerView.setData(new ArrayList<MMPointer>());
            return;
        }

        int start = 0;
        int end = data.size() - 1;
        int mid;

        // The loop keeps start below end and stops once they are adjacent. With t values 0, 21600,
        // 50000, 60000: mid 1 (21600) moves start to 1, mid 2 (50000) moves end to 2, so day gets
        // indices 0-1 and night 2-3.
        while (end - start > 1) {
            mid = (start + end) / 2;

            if (data.get(mid).getT() > 12 * 3600) { // <=> is past noon
                end = mid;
            } else {
                start = mid;
            }
        }

        List<MMPointer> newData = new ArrayList<>();
        // Index 0 always lands in the day list and the last index in the night list; with one or
        // two points the loop never runs, so a single point goes to either half and two points
        // split one each.
        if (day) {
            for (int i = 0; i <= start; i++)
                newData.add(data.get(i));
        } else {
            for (int i = end; i < data.size(); i++)
                newData.add(data.get(i));
        }

        flowerView.setData(newData);
    }

    /**
     * Marks the download as running, resets the buffer and position, and sends command 1 with the
     * start address; the acknowledgement starts the block reads.
     */
    private void initiateDownload(final int address, int size) {
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.title_shared_pref_file_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(getString(R.string.key_is_downloading), "Y");
        // commit writes synchronously, so the flag is stored before the first BLE write is sent.
        editor.commit();

        totalDownloadSize = size;
        buffer.clear();
        progressBar.setVisibility(View.VISIBLE);
        startAddress = address;
        // endAddress is exclusive: blocks are read while startAddress is below it, so a size that
        // is not a multiple of 16 rounds up; 100 gives 7 blocks and 112 bytes.
        endAddress = startAddress + totalDownloadSize;

        byte[] instruction = new byte[3];
        instruction[0] = 1;
        // Address bytes follow the opcode, high byte first; only the low 16 bits of address are
        // sent.
        instruction[1] = (byte) ((address >> 8) & 0xFF);
        instruction[2] = (byte) ((address) & 0xFF);

        connectionObservable.flatMap(new WriteCommandModeStartDayLogFunc(instruction)).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<byte[]>() {
            @Override
            public void call(byte[] output) {
                onWriteAcknowledged(output);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                onWriteFailure(throwable);
            }
        });

    }

    /**
     * Last step of a successful chain: updateViews(0) reloads the same window from the database,
     * now holding the saved recording, and hides the progress bar; the flag then returns to "N"
     * and the finish broadcast goes out.
     */
    private void onDownloadComplete(byte[] input, byte[] output) {
        updateViews(0);

        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.title_shared_pref_file_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(getString(R.string.key_is_downloading), "N");
        editor.commit();

        sendDownloadFinishedBroadcast();
    }

    private void clearSubscription() {

        byte[] operation = new byte[1];
        operation[0] = 0;

        // The write is subscribed before the field is nulled, so it still goes over the
        // connection.
        connectionObservable.flatMap(new DayCommandModeWriter(operation)).observeOn(AndroidSchedulers.mainThread()).subscribe(DayByteLogger.INSTANCE, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                onWriteFailure(throwable);
            }
        });

        // From here readMMData, eraseFlash and setReferenceTime skip their work; the next onResume
        // fetches the connection again.
        connectionObservable = null;

        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.title_shared_pref_file_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(getString(R.string.key_is_downloading), "N");
        editor.commit();
    }

    private void sendDownloadFinishedBroadcast() {
        final Intent intent = new Intent();
        // The intent carries only this action string, with no extras.
        String mBroadcast = "com.tordafen.action_download_finished";
        intent.setAction(mBroadcast);
        sendBroadcast(intent);
    }

    private void onSetTimeResponse(byte[] output) {
        setReferenceTime();
    }

    // step 3
    private void onWriteAcknowledged(byte[] output) {
        // The acknowledgement's bytes are not inspected; any successful write starts the reads.
        downloadMMData();
    }

    // step 4
    private void downloadMMData() {
        // Each call either starts one more block read or, once the end address is reached,
        // finishes; onDataBlockReceived calls back here, so reads run one after another.
        if (startAddress < endAddress) { // total download size is not reached
            readMMData();
        } else {
            progressBar.setProgress(100);

            // Unboxes the collected list into a plain array for Recording.decode.
            Byte[] mmDataRaw = new Byte[buffer.size()];

            buffer.toArray(mmDataRaw);

            final Recording recording = Recording.decode(toPrimitives(mmDataRaw));

            // The combo characteristic is read only after all blocks, and its value goes into the
            // recording before it is saved.
            connectionObservable.flatMap(ReadComboDayLogFunc.instance).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<byte[]>() {
                @Override
                public void call(byte[] output) {
                    handleRecording(recording, mmDataRaw, output);
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    onReadFailure(throwable);
                }
            });
        }
    }

    private void readMMData() {
        // If the connection reference was cleared, no read starts and the chain stops here.
        if (connectionObservable != null) {
            connectionObservable.flatMap(ReadDataDayLogFunc.instance).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<byte[]>() {
                @Override
                public void call(byte[] output) {
                    onDataBlockReceived(output);
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    onReadFailure(throwable);
                }
            });
        }
    }

    // step 5
    private void onDataBlockReceived(byte[] input) {
        // Blocks must be 18 bytes whose first two bytes equal the expected address; anything else,
        // including a repeated or skipped block, ends the download.
        if (validateBlock(input, startAddress)) { // checked address in header
            // add data to buffer
            buffer.addAll(Arrays.asList(toObjects(Arrays.copyOfRange(input, 2, 18)))); // ignore first two bytes in the block
        } else {
            // A rejected block ends the download unsaved: command mode is left and the ring keeps
            // its minutes, unerased, for the next download.
            clearSubscription();
            progressBar.setVisibility(View.INVISIBLE);
            return;
        }

        // Addresses advance by the 16 payload bytes, so the next block must carry startAddress +
        // 16 in its header.
        startAddress += 16; // start address incrementing
        // Progress counts the bytes read, for example 160 of 320 gives 50.
        int percentage = Math.round(((float) buffer.size() / (float) totalDownloadSize) * 100);
        progressBar.setProgress(percentage);

        downloadMMData();
    }

    /**
     * Sets the recording's Aa from the combo reading rounded to an int (12.5 gives 13), saves it,
     * sends command 0, and moves on to eraseFlash.
     */
    private void handleRecording(final Recording recording, final Byte[] mmDataRaw, byte[] comboOutput) {
        ComboData cd = new ComboData(comboOutput);
        double avgResistance = cd.getAa();
        recording.setAa((int) Math.round(avgResistance));

        final DatabaseHandler db = new DatabaseHandler(getApplicationContext());

        db.saveRecording(recording);

        byte[] operation = new byte[1];
        operation[0] = 0;

        // eraseFlash is called right after subscribing, not from this write's callback, so the
        // erase step does not wait for the stop write's result.
        connectionObservable.flatMap(new WriteCommandModeStopDayLogFunc(operation)).observeOn(AndroidSchedulers.mainThread()).subscribe(LogBytesDayLogAction.instance, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                onWriteFailure(throwable);
            }
        });

        eraseFlash();

    }


    /**
     * Replaces each value with the mean of the values at indices i-5 to i+4 whose time lies within
     * 480 seconds of point i; times are kept.
     */
    private List<MMPointer> smoothen(List<MMPointer> pointers) {
        List<MMPointer> result = new ArrayList<>();

        for (int i = 0; i < pointers.size(); i++) {
            double value = 0;
            double time = pointers.get(i).getT();
            int count = 0;
            // calculate smoothed value ( 5 measurements < 8 minutes )
            for (int j = Math.max(0, i - 5); j < Math.min(pointers.size(), i + 5); j++) {
                double cur_t = pointers.get(j).getT(); // current time used for calculation
                double cur_m = pointers.get(j).getV();

                // Point i itself always passes (difference 0), so count is at least 1. For a point
                // at t = 1000, a neighbour at 700 (300 s away) counts and one at 400 (600 s away)
                // does not.
                if (Math.abs(time - cur_t) < 480) {  // 8 minutes
                    value += cur_m;
                    count++;
                }
            }

            value /= count; // average mood score

            result.add(new MMPointer(time, value));
        }

        return result;
    }

    /**
     * Moves currentDate by direction hours and redraws; 0 only reloads, while 12 from 07:00 gives
     * 19:00 and the night half.
     */
    public void updateViews(int direction) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        cal.add(Calendar.HOUR_OF_DAY, direction);

        currentDate = cal.getTime();

        setDate(currentDate);

        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds a random series over one day in 60-second steps, with about a 1% chance per step of a
     * gap of up to an hour.
     */
    private List<MMPointer> simulateData() {
        List<MMPointer> data = new ArrayList<>();

        double lastM = 0;

        for (double t = 0; t < 24 * 3600; t += 60) {
            if (Math.random() < 0.01) {
                // the loop step adds the remaining 60 seconds of the gap
                t += 3600 * Math.random() * 1;
                continue;
            }

            if (data.size() == 0)
                data.add(new MMPointer(t, 50));
            else {
                // Each step moves the walk by up to 10 either way, clamped to 0..100; the stored
                // point uses the value from before this step's move.
                double curM = lastM + 20 * Math.random() - 10;

                if (curM < 0)
                    curM = 0;
                else if (curM > 100)
                    curM = 100;

                data.add(new MMPointer(t, lastM));
                lastM = curM;
            }
        }

        return data;
    }

    /**
     * Returns a 24-hour window starting at hour 6, on the same calendar day when the hour is 6 or
     * later, otherwise on the day before. At 03:00 it runs from 06:00 the day before to 06:00 that
     * day; at 14:00 from 06:00 that day to 06:00 the next. Minute and second fields of date are
     * kept.
     */
    private Date[] timeInterval(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        int hour = cal.get(Calendar.HOUR_OF_DAY);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date);
        cal2.add(Calendar.DATE, -1);

        int hour2 = cal2.get(Calendar.HOUR_OF_DAY);

        if (hour < 6) {
            cal = cal2;
        }

        cal.set(Calendar.HOUR_OF_DAY, 6);

        Date start = cal.getTime();

        // Adding a calendar day keeps 06 on the clock, so across a daylight-saving change the
        // window is 23 or 25 hours long.
        cal.add(Calendar.DATE, 1);

        Date end = cal.getTime();

        return new Date[]{start, end};
    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled
        return;
    }

    /**
     * The header is a big-endian 16-bit address, so 0x00 0x10 matches startAddress 16 and no
     * address above 65535 can ever match.
     */
    private boolean validateBlock(byte[] block, int startAddress) {
        if (block.length == 18) {
            int blockAddress = ((block[0] & 0xff) << 8) | ((block[1] & 0xff));

            return blockAddress == startAddress;
        }

        return false;
    }

    /**
     * Builds a shared connection observable when no connection is active; establishConnection is
     * not subscribed here, so nothing connects until a caller subscribes, and
     * ConnectionSharingAdapter lets later subscribers reuse it.
     */
    private void connect() {
        if (!isConnected()) {
            connectionObservable = bleDevice.establishConnection(this, false).takeUntil(disconnectTriggerSubject).compose(new ConnectionSharingAdapter()).doOnError(new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    onConnectionError(throwable);
                }
            });

        }
    }

    /**
     * For the placeholder address nothing is done; otherwise a two-second timer with empty
     * callbacks is started on the main looper.
     */
    private void onConnectionError(Throwable throwable) {

        if (!mDeviceAddress.equals(DUMMY_ADDRESS)) {

            android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());

            handler.post(new Runnable() {

                public void run() {
                    new CountDownTimer(2000, 1000) {

                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {

                        }
                    }.start();

                }
            });

        }

    }

    // A failed step ends the download: the flag returns to "N", so a later resume starts again.
    private void onReadFailure(Throwable throwable) {

        throwable.printStackTrace();
        // Uses the field set in onCreate, which points at the same preferences file the other
        // steps edit.
        sharedPreferences.edit().putString(getString(R.string.key_is_downloading), "N").commit();
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Write and read failures are handled the same way.
     */
    private void onWriteFailure(Throwable throwable) {

        onReadFailure(throwable);

    }

    /**
     * Same parsing as the flash-state callback in onResume: a non-zero used count starts a
     * download from address 0.
     */
    private void handleFlashState(byte[] output) {
        FlashState flashState = new FlashState();

        flashState.setUsed((new Integer(output[0] & 0xff) << 8) | new Integer(output[1] & 0xff));
        flashState.setTotal((new Integer(output[2] & 0xff) << 8) | new Integer(output[3] & 0xff));

        if (flashState.getUsed() > 0) {
            initiateDownload(0x00, flashState.getUsed());
        }
    }

    /**
     * Sets progress to 100, then, when key_is_flash_erase_enabled is true or missing, sends
     * command 2 with DayReferenceTimeSetter as its success handler; otherwise it goes straight to
     * setReferenceTime.
     */
    private void eraseFlash() {
        progressBar.setProgress(100);
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.title_shared_pref_file_name), Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean(getString(R.string.key_is_flash_erase_enabled), true)) {

            byte[] instruction = new byte[1];
            instruction[0] = 2;

            // With no connection nothing is sent and the chain ends here.
            if (connectionObservable != null) {
                connectionObservable.flatMap(new WriteCommandModeEraseDayLogFunc(instruction)).observeOn(AndroidSchedulers.mainThread()).subscribe(new DayReferenceTimeSetter(DayLogViewActivity.this), new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onWriteFailure(throwable);
                    }
                });
            }

        } else {
            // last step
            setReferenceTime();
        }
    }

    public static void logBytesDebug(byte[] in) {
    }


    /**
     * Unboxes element by element; buffer only ever receives elements from toObjects, so none is
     * null.
     */
    private byte[] toPrimitives(Byte[] oBytes) {
        byte[] bytes = new byte[oBytes.length];

        for (int i = 0; i < oBytes.length; i++) {
            bytes[i] = oBytes[i];
        }

        return bytes;
    }

    /**
     * Boxes each byte so a block can be added to buffer through Arrays.asList.
     */
    private Byte[] toObjects(byte[] bytesPrim) {
        Byte[] bytes = new Byte[bytesPrim.length];

        int i = 0;
        for (byte b : bytesPrim) bytes[i++] = b; //Autoboxing

        return bytes;
    }

}
