/*
 * Downloads recorded data from the ring over BLE, stores it and resets the ring, as a base class
 * whose subclasses supply the progress-bar, updateViews and onDownloadFinished hooks. onResume
 * reads the flash-state characteristic, and a nonzero used count starts a chain of main-thread
 * callbacks. The chain sends a start command, reads one 18-byte block per 16 payload bytes until
 * the end address, then reads the combo characteristic, saves to the database, leaves command
 * mode, optionally erases flash and writes the time. A shared-preferences flag is "Y" while the
 * chain runs and stops onResume from starting another. startAddress and buffer are shared state
 * that these callbacks advance.
 */
package com.tordafen;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.tordafen.model.ComboData;
import com.tordafen.model.FlashState;
import com.tordafen.model.MMPointer;
import com.tordafen.model.Recording;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public abstract class FetchDataActivity extends RxAppCompatActivity {

    public void setProgressbarVisibility(int visibility) {
    }

    public void setProgressBarValue(int progress) {
    }

    private static final String TAG = "FetchDataActivity";
    public static final String DUMMY_ADDRESS = "00:00:00:00:00:00";
    public SharedPreferences sharedPreferences;
    private Observable<RxBleConnection> connectionObservable;
    private RxBleDevice bleDevice;
    public  List<MMPointer> data = new ArrayList<>();
    public List<Byte> buffer = new ArrayList<>();

    public int totalDownloadSize = 0;
    /**
     * startAddress is the address of the next block to read and grows by 16 for each accepted
     * block. endAddress is fixed when the download starts.
     */
    public int startAddress;
    public int endAddress;

    public boolean downloading = false;
    /**
     * The pattern keeps only the date and the hour (kk runs from 1 to 24), so any minutes are
     * dropped.
     */
    public SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd kk", Locale.getDefault());
    public Date currentDate;

    // A failed step ends the download: the flag returns to "N", so a later resume starts again.
    private void onReadFailure(Throwable throwable) {
        getSharedPreferences(getString(R.string.title_shared_pref_file_name), MODE_PRIVATE).edit()
                .putString(getString(R.string.key_is_downloading), "N").apply();
        setProgressbarVisibility(View.INVISIBLE);
    }

    private void onWriteFailure(Throwable throwable) {
        onReadFailure(throwable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferences = getSharedPreferences(getString(R.string.title_shared_pref_file_name), MODE_PRIVATE);
        String address = sharedPreferences.getString(getString(R.string.key_device_address), DUMMY_ADDRESS);
        downloading = sharedPreferences.getString(getString(R.string.key_is_downloading), "N").equalsIgnoreCase("Y");
        RxBleClient rxBleClient = TordafenApplication.getRxBleClient(this);
        bleDevice = rxBleClient.getBleDevice(address);

        String dateString = getIntent().getStringExtra("date");
        Calendar cal = Calendar.getInstance();
        // Without a "date" extra, the current time is formatted and parsed back, which truncates
        // it to the hour. If parsing fails, cal keeps the current time.
        if(dateString == null){
            dateString = simpleDateFormat.format(new Date());
        }
        try {
            cal.setTime(simpleDateFormat.parse(dateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        currentDate = cal.getTime();

        setProgressBarValue(0);
        setProgressbarVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        downloading = getSharedPreferences(getString(R.string.title_shared_pref_file_name), MODE_PRIVATE)
                .getString(getString(R.string.key_is_downloading), "N").equalsIgnoreCase("Y");
        // The connection comes from the shared DeviceManager, which reuses its cached stream while
        // the device stays the same.
        connectionObservable = TordafenApplication.getDeviceManager(this).getConnectionObservable(bleDevice);

        // No new download starts while one is flagged, and the toast says so.
        if (connectionObservable != null && !downloading) {
            connectionObservable
                    .flatMap(FetchDataActivity::readFlashState)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            value -> {
                                onFlashStateReceived(value);
                            },
                            throwable -> {
                                onReadFailure(throwable);
                            }
                    );
        } else if (downloading) {
            Toast.makeText(this, R.string.data_transfer_in_progress, Toast.LENGTH_LONG).show();
        }
    }
    
    private void onFlashStateReceived(byte[] value) {
        FlashState flashState = new FlashState();
        // used and total are 16-bit big-endian values; for example, bytes 0x01 0x23 give used =
        // 291.
        flashState.setUsed((new Integer(value[0] & 0xFF) << 8) | new Integer(value[1] & 0xFF));
        flashState.setTotal((new Integer(value[2] & 0xFF) << 8) | new Integer(value[3] & 0xFF));

        // A used count of zero downloads nothing and leaves the flag as it is.
        if (flashState.getUsed() > 0) {
            initiateDownload(0, flashState.getUsed());
        }
    }

    private void initiateDownload(int startAddress, int totalSize) {
        // Set downloading flag to true
        SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.title_shared_pref_file_name), MODE_PRIVATE).edit();
        editor.putString(getString(R.string.key_is_downloading), "Y");
        editor.apply();

        totalDownloadSize = totalSize;
        buffer.clear();
        setProgressbarVisibility(View.VISIBLE);
        this.startAddress = startAddress;
        // For example, a start of 0 and a size of 64 give an endAddress of 64, so blocks at 0, 16,
        // 32 and 48 are read.
        endAddress = startAddress + totalSize;
        // Command byte 0x01, then the start address high byte first; a start of 0x0120 gives
        // {0x01, 0x01, 0x20}.
        byte[] instruction = {
                0x01,
                (byte)((startAddress >> 8) & 0xff),
                (byte)(startAddress & 0xff)
        };

        connectionObservable
                .flatMap(connection -> writeCommandModeStart(instruction, connection))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        value -> {
                            onCommandAcknowledged(value);
                        },
                        throwable -> {
                            onWriteFailure(throwable);
                        }
                );
    }

    private void onCommandAcknowledged(byte[] data) {
        // The write's returned bytes are ignored, so any acknowledgement starts the block loop.
        downloadMMData();
    }

    private void downloadMMData() {
        // Check whether all data is downloaded
        if (startAddress < endAddress) {
            readMMData();
        } else {
            setProgressBarValue(100);

            // buffer holds the validated 16-byte payloads of this download.
            byte[] bufferByte = toPrimitives(buffer.toArray(new Byte[buffer.size()]));
            // The whole buffer is decoded at once, only after the last block has arrived.
            Recording recording = Recording.decode(bufferByte);


            // Success handler for read combo. Save aa. Call erase flash
            Action1<byte[]> setCombo = combo -> {
                // The aa value from the combo bytes is rounded to the nearest int before the save.
                recording.setAa((int)Math.round(new ComboData(combo).getAa()));
                DatabaseHandler db = new DatabaseHandler(getApplicationContext());
                db.saveRecording(recording);

                // Disable command mode
                byte[] command = {0x00};

                // The command-mode exit and eraseFlash are started one after the other without
                // waiting on each other; both run over the same shared connection.
                connectionObservable
                        .flatMap(connection -> writeCommandMode(command, connection))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(FetchDataActivity::logBytes, this::onWriteFailure);

                eraseFlash();
            };

            // Error handler for read combo
            Action1<Throwable> onReadComboError = err -> {onReadFailure(err);};

            connectionObservable
                    .flatMap(FetchDataActivity::readComboCharacteristic)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(setCombo, onReadComboError);
        }
    }

    /**
     * Performs the same steps as the setCombo handler above for a recording that is already
     * decoded: it saves the rounded aa, leaves command mode and starts the erase.
     */
    private void saveRecordingFromCombo(Recording recording, byte[] combo) {

        recording.setAa((int) (Math.round(new ComboData(combo).getAa())));
        DatabaseHandler db = new DatabaseHandler(getApplicationContext());
        db.saveRecording(recording);

        // Disable command mode
        byte[] command = {0};
        connectionObservable
                .flatMap(connection -> writeCommandMode(command, connection))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(FetchDataActivity::logBytes, this::onWriteFailure);
        eraseFlash();
    }

    private void readMMData() {
        if (connectionObservable != null) {
            connectionObservable
                    .flatMap(FetchDataActivity::readDataCharacteristic)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onDataBlockReceived, this::onReadFailure);
        }
    }

    private void onDataBlockReceived(byte[] value) {
        if (validateBlock(value, startAddress)) {
            // Bytes 2 to 17 are kept: the 2-byte address header is dropped and the 16 payload
            // bytes are boxed into buffer.
            buffer.addAll(Arrays.asList(toObjects(Arrays.copyOfRange(value, 2, 18))));
        } else {
            // A rejected block ends the download unsaved: command mode is left and the ring
            // keeps its minutes, unerased, for the next download.
            connectionObservable
                    .flatMap(connection -> writeCommandMode(new byte[]{0x00}, connection))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(FetchDataActivity::logBytes, this::onWriteFailure);
            onReadFailure(null);
            return;
        }

        // Only accepted blocks reach this line, so a rejected block never moves the address
        // forward.
        startAddress += 16;

        // Calculate percentage and set progress
        setProgressBarValue(Math.round(buffer.size()/(float) totalDownloadSize * 100));

        // The next read is subscribed only after this block arrives, so reads never overlap and
        // blocks come in address order.
        downloadMMData();
    }


    private void eraseFlash() {
        setProgressBarValue(100);
        SharedPreferences preferences = getSharedPreferences(getString(R.string.title_shared_pref_file_name), MODE_PRIVATE);

        // Erasing is on unless the preference is stored as false.
        boolean isEraseEnabled = preferences.getBoolean(getString(R.string.key_is_flash_erase_enabled),true);
        if (isEraseEnabled) {
            // Command 0x02 goes to the command-mode characteristic, and the time is written only
            // after that write succeeds.
            byte[] command = {0x2};

            if (connectionObservable != null) {
                connectionObservable
                        .flatMap(connection -> writeCommandModeData(command, connection))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onFlashEraseDone, this::onWriteFailure);
            }
        } else {
            setReferenceTime();
        }
    }

    private void onFlashEraseDone(byte[] data) {
        this.setReferenceTime();
    }

    public void setReferenceTime() {
        // Seconds since the Unix epoch, as a long.
        long timeStamp = Calendar.getInstance().getTimeInMillis() / 1000;

        final byte[] date = new byte[4];
        // The seconds are sent big-endian and only their low 32 bits fit; 0x12345678 is sent as 12
        // 34 56 78.
        date[0] = (byte) ((timeStamp >> 24) & 0xFF);
        date[1] = (byte) ((timeStamp >> 16) & 0xFF);
        date[2] = (byte) ((timeStamp >> 8) & 0xFF);
        date[3] = (byte) (timeStamp & 0xFF);

        if (connectionObservable != null) {
            connectionObservable
                    .flatMap(connection -> writeDateTime(date, connection))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(value -> {
                        // The downloading flag returns to "N" after the time write succeeds, or
                        // after a failure anywhere in the chain.
                        updateViews(0);
                        // Set downloading flag to false
                        SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.title_shared_pref_file_name), MODE_PRIVATE).edit();
                        editor.putString(getString(R.string.key_is_downloading), "N");
                        editor.apply();
                        sendDownloadFinishedBroadcast();
                    }, err -> {
                        onWriteFailure(err);
                    });
        }
    }

    private void sendDownloadFinishedBroadcast() {
        Intent intent = new Intent();
        // The broadcast goes out before the onDownloadFinished hook runs, so receivers elsewhere
        // and subclasses both learn that the download ended.
        intent.setAction("com.tordafen.action_download_finished");
        sendBroadcast(intent);
        this.onDownloadFinished();
    }

    //region Overridables

    public void onDownloadFinished(){
    }

    //endregion

    private Byte[] toObjects(byte[] bytes) {
        Byte[] wrappedBytes = new Byte[bytes.length];

        int i = 0;
        // buffer is a List<Byte>, so every payload byte must be boxed before addAll.
        for (byte b : bytes) wrappedBytes[i++] = b; // Boxing

        return wrappedBytes;
    }

    private byte[] toPrimitives(Byte[] oBytes)
    {
        byte[] bytes = new byte[oBytes.length];

        for(int i = 0; i < oBytes.length; i++) {
            // Each element unboxes without a null check; buffer only ever gets elements that were
            // boxed from byte arrays.
            bytes[i] = oBytes[i];
        }

        return bytes;
    }

    public static void logBytes(byte[] value) {
    }

    private boolean validateBlock(byte[] data, int expectedAddress) {
        if (data.length == 18) {
            // The first two bytes are the block's address, big-endian; 0x00 0x30 gives 48, which
            // is accepted only while startAddress is 48.
            int offset = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
            return offset == expectedAddress;
        } else {
            // Any length other than 18 rejects the block.
            return false;
        }
    }

    // region Virtual Methods
    public void updateViews(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        // Shifts currentDate by whole hours; an offset of 1 turns 10:00 into 11:00. The call after
        // the time write passes 0, so there it only hides the progress bar.
        cal.add(Calendar.HOUR_OF_DAY, offset);

        currentDate = cal.getTime();
        setProgressbarVisibility(View.INVISIBLE);
    }

    // endregion

    // region Characteristic functions

    public static Observable<byte[]> readFlashState(RxBleConnection rxBleConnection) {
        return rxBleConnection
                .readCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_FLASH_STATE);
    }

    /**
     * writeCommandMode, writeCommandModeStart and writeCommandModeData all write the same
     * command-mode characteristic and differ only in name.
     */
    public static Observable<byte[]> writeCommandMode(byte[] bytes, RxBleConnection rxBleConnection) {
        return rxBleConnection
                .writeCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_COMMAND_MODE, bytes);
    }

    public static Observable<byte[]> writeDateTime(byte[] bytes, RxBleConnection rxBleConnection) {
        return rxBleConnection
                .writeCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_DATETIME, bytes);
    }

    public static Observable<byte[]> readComboCharacteristic(RxBleConnection rxBleConnection) {
        return rxBleConnection
                .readCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_COMBO);
    }

    public static Observable<byte[]> writeCommandModeStart(byte[] bytes, RxBleConnection rxBleConnection) {
        return rxBleConnection
                .writeCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_COMMAND_MODE, bytes);
    }

    public static Observable<byte[]> readDataCharacteristic(RxBleConnection rxBleConnection) {
        return rxBleConnection
                .readCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_DATA);
    }

    public static Observable<byte[]> writeCommandModeData(byte[] bytes, RxBleConnection rxBleConnection) {
        return rxBleConnection
                .writeCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_COMMAND_MODE, bytes);
    }

    //endregion

}
