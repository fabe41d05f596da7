/*
 * Keeps a Bluetooth LE link to the device whose address is stored in shared preferences, turns
 * each 12-byte combo notification into a 0..100 level and broadcasts it locally, saving it to the
 * database only while a practice is running. onCreate starts a one-shot thread that, if the
 * adapter is enabled, gets the connection observable, writes a command through
 * PracticeCommandModeWriter and then subscribes to combo notifications in
 * subscribeToNotifications. Bound clients call startBroadcasting and stopBroadcasting to switch
 * saving on and off under a practice id. A failed write or notification setup clears the
 * connection observable and broadcasts connected=false. Every broadcast reuses one intent, so an
 * extra put earlier stays on it until overwritten.
 */
package com.tordafen.practice;

import app.ble.practice.ComboNotificationSetup;
import app.ble.practice.ObservableIdentity;
import app.ble.practice.PracticeCommandModeWriter;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.tordafen.BluetoothLeService;
import com.tordafen.DatabaseHandler;
import com.tordafen.TordafenApplication;
import com.tordafen.NotificationUtils;
import com.tordafen.R;
import com.tordafen.practice.models.ComboData;
import com.tordafen.practice.models.PracticeData;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;

import rx.Observable;
import rx.Subscription;
import rx.schedulers.Schedulers;

public class BluetoothDataService extends Service {
    public static final int DEFAULT_FLAG = 0;
    private static final String DUMMY_ADDRESS = "00:00:00:00:00:00";
    private static final String TAG = BluetoothDataService.class.getSimpleName();
    private static final String BT_DATA_RECEIVER = "bluetoothDataReceiver";

    private RxBleDevice bleDevice;
    private DatabaseHandler db;
    private Subscription notificationSubscription;
    private Subscription connectionSubscription;
    private LocalBroadcastManager localBroadcastManager;

    private Observable<Observable<byte[]>> notificationObservable;
    private Observable<RxBleConnection> connectionObservable;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Guards startBluetoothConnection so a second call starts no thread; only onDestroy clears it.
     */
    private boolean isThreadRunning;
    private boolean practiceStarted;
    /**
     * Practice id stamped on each saved PracticeData row, starting at 1 until startBroadcasting
     * replaces it.
     */
    private int practicesId = 1;
    private Thread bluetoothThread;
    /**
     * Created once in onCreate with the bluetoothDataReceiver action and reused by every
     * broadcast.
     */
    private Intent broadcastIntent;
    private final IBinder btDataBinder = new BluetoothDataBinder();

    private void connect() {
        // Runs on bluetoothThread; the observable comes from the application's device manager, and
        // setMMNotification then subscribes to it.
        connectionObservable = TordafenApplication.getDeviceManager(getApplicationContext())
                .getConnectionObservable(bleDevice);
        setMMNotification();
    }

    /**
     * The outer observable emits once notifications on the combo characteristic are set up, and
     * each inner observable carries the payloads.
     */
    public static Observable<Observable<byte[]>> setupComboNotification(RxBleConnection connection) {
        return connection.setupNotification(BluetoothLeService.UUID_CHARACTERISTIC_COMBO);
    }

    private void onComboNotificationSetUp(Observable observable) {
        notificationHasBeenSetUp();
    }

    private void notificationHasBeenSetUp() {

    }

    public static Observable identity(Observable observable) {
        return observable;
    }

    @NonNull
    private DatabaseHandler getDatabase() {
        // Created on the first save and kept for the life of the service.
        if (db == null)
            db = new DatabaseHandler(getApplicationContext());
        return db;
    }

    /**
     * Writes cmd to the command-mode characteristic; the returned observable emits the written
     * bytes.
     */
    public static Observable<byte[]> writeCommand(byte[] cmd, RxBleConnection connection) {
        return connection.writeCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_COMMAND_MODE, cmd);
    }

    /**
     * Receives the result of the command write, which is not used. Notification setup is
     * flat-mapped off the connection, and the second flatMap turns each inner observable into its
     * byte arrays for onNotificationReceived. A setup error goes to onNotificationSetupFailure.
     */
    private void subscribeToNotifications(byte[] cmd) {
        notificationObservable = connectionObservable
                .flatMap(ComboNotificationSetup.INSTANCE);
        notificationSubscription = notificationObservable
                .doOnNext(notification -> notificationHasBeenSetUp())
                .flatMap(ObservableIdentity.INSTANCE)
                .subscribe(
                        this::onNotificationReceived,
                        this::onNotificationSetupFailure
                );
    }


    // Scales mm against twice aa into a level clamped to 0..100.
    private int levelFromData(ComboData mmData) {
        int level = 0;
        double aa = mmData.getAa();
        // With mm 30 and aa 20 the level is 30 / 40 * 100 = 75; mm 50 gives 125, clamped below to
        // 100; aa 0 leaves the level at 0.
        if (aa != 0) {
            level = (int) ((mmData.getMm() / (mmData.getAa() * 2)) * 100);
        }
        if (level > 100) {
            level = 100;
        } else if (level < 0) {
            level = 0;
        }
        return level;
    }

    private void onNotificationReceived(byte[] bytes) {
        // A payload of any other length is dropped without a broadcast.
        if (bytes.length == 12) {
            int level = levelFromData(new ComboData(bytes));
            saveDataAndSendBroadcast(level);
        }
    }

    private void onNotificationSetupFailure(Throwable throwable) {
        // The subscription has ended with the error, and nothing here reconnects; listeners only
        // learn connected=false.
        connectionObservable = null;
        sendConnectionStatusBroadcast(false);
    }

    private void onWriteFailure(Throwable throwable) {
        connectionObservable = null;
        sendConnectionStatusBroadcast(false);

    }

    private void saveDataAndSendBroadcast(int level) {
        // A row is stored under practicesId with the current time only while a practice runs;
        // otherwise listeners still get connected=true with dataSaved=false.
        if(practiceStarted) {
            DatabaseHandler db = getDatabase();
            PracticeData practiceData = new PracticeData(practicesId, System.currentTimeMillis(), level);
            db.savePracticeData(practiceData);
            broadcastIntent.putExtra("dataSaved", true);
            broadcastIntent.putExtra("mm", level);
        } else {
            broadcastIntent.putExtra("dataSaved", false);
        }
        broadcastIntent.putExtra("connected", true);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendConnectionStatusBroadcast(boolean connected) {
        broadcastIntent.putExtra("connected", connected);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void setMMNotification() {
        // This single byte is the payload written to the command-mode characteristic before
        // notifications are set up.
        byte[] command = {0};
        // subscribeOn(io) keeps the connection and the write off the main thread. The subscription
        // holds the connection open, so onDestroy ends it.
        connectionSubscription = connectionObservable.subscribeOn(Schedulers.io())
                .flatMap(new PracticeCommandModeWriter(command))
                .subscribe(this::subscribeToNotifications,
                        this::onWriteFailure);
    }

    private void startBluetoothConnection() {
        if (!isThreadRunning) {
            isThreadRunning = true;
            // The address falls back to DUMMY_ADDRESS when none is stored.
            SharedPreferences settings = getSharedPreferences(getString(R.string.title_shared_pref_file_name), MODE_PRIVATE);
            String address = settings.getString(getString(R.string.key_device_address), DUMMY_ADDRESS);

            bleDevice = TordafenApplication.getRxBleClient(getApplicationContext()).getBleDevice(address);
            bluetoothThread = new Thread() {
                @Override
                public void run() {
                    // If Bluetooth is off, the thread ends without connecting, and because
                    // isThreadRunning stays true, no later call in this instance starts another.
                    if (bluetoothAdapter.isEnabled()) {
                        connect();
                    }
                }
            };
            bluetoothThread.start();
        }
    }

    public void background() {
        stopForeground(true);
    }

    public void foreground() {
        // CountdownService also uses NOTIFICATION_ID, so the two services share one
        // notification.
        startForeground(NotificationUtils.NOTIFICATION_ID, NotificationUtils.createNotification(0, getApplicationContext()));
    }


    public class BluetoothDataBinder extends Binder {
        public BluetoothDataService getService() {
            return BluetoothDataService.this;
        }
    }


    public boolean isPracticeStarted() {
        return practiceStarted;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return btDataBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isThreadRunning = false;
        practiceStarted = false;
        // The intent, broadcast manager and adapter are set before startBluetoothConnection,
        // because its thread reads bluetoothAdapter and its callbacks broadcast.
        broadcastIntent = new Intent(BT_DATA_RECEIVER);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        startBluetoothConnection();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then connects again.
        return Service.START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

    @Override
    public void onDestroy() {
        isThreadRunning = false;
        practiceStarted = false;
        connectionObservable = null;
        // Ending both subscriptions releases the connection; the notification subscription is
        // skipped if it has already ended.
        if (notificationSubscription != null)
            if (!notificationSubscription.isUnsubscribed())
                notificationSubscription.unsubscribe();
        if (connectionSubscription != null)
            connectionSubscription.unsubscribe();
        bluetoothThread.interrupt();
        super.onDestroy();
    }

    public void startBroadcasting(int practicesId) {
        // While a practice runs, further calls are ignored, so the id from the first call is kept.
        if (!practiceStarted) {
            practiceStarted = true;
            this.practicesId = practicesId;
        }

    }

    public void stopBroadcasting() {
        // Notifications keep arriving and being broadcast, now with dataSaved=false.
        practiceStarted = false;
    }

}
