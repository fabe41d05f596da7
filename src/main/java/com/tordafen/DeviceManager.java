/*
 * Keeps one shared BLE connection to one ring at a time and ends it on request.
 * getConnectionObservable builds a new connection stream only when none is cached or the requested
 * device has a different MAC address. ConnectionSharingAdapter lets every subscriber reuse that
 * stream, and takeUntil on disconnectTriggerSubject ends it when disconnect emits. disconnect
 * reads the stored device, so getConnectionObservable must have run first.
 */
package com.tordafen;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.utils.ConnectionSharingAdapter;

import rx.Observable;
import rx.Subscription;
import rx.subjects.PublishSubject;

public class DeviceManager {

    private Subscription connectionSubscription;
    private RxBleDevice bleDevice;
    private Observable<RxBleConnection> connectionObservable;
    /**
     * One emission here completes the connection stream built in getConnectionObservable, which
     * closes the link for every subscriber that shares it.
     */
    private PublishSubject<Void> disconnectTriggerSubject = PublishSubject.create();
    private Context context;

    public DeviceManager(Context context) {
        this.context = context;
    }

    public static void logConnectionState(RxBleConnection.RxBleConnectionState rxBleConnectionState) {
    }

    public static void logError(Throwable throwable) {
        throwable.printStackTrace();
    }

    private void onConnectionError(Throwable throwable) {
        throwable.printStackTrace();

        Handler mainThread = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                CountDownTimer countDownTimer = new CountDownTimer(2000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                    }
                };
                countDownTimer.start();
            }
        };
        mainThread.post(myRunnable);
    }

    public void disconnect() {

        // Logs the state changes until the ring is disconnected.
        bleDevice.observeConnectionStateChanges()
                .takeUntil(state -> state == RxBleConnection.RxBleConnectionState.DISCONNECTED)
                .subscribe(
                        DeviceManager::logConnectionState
                        ,
                        DeviceManager::logError
                );
        // This ends the current link, and clearing the cache makes the next
        // getConnectionObservable call build a fresh stream, even for the same device.
        disconnectTriggerSubject.onNext(null);

        connectionObservable = null;
    }

    public RxBleDevice getBleDevice() {
        return bleDevice;
    }

    public Observable<RxBleConnection> getConnectionObservable(RxBleDevice rxBleDevice) {

        // The null check comes first, so bleDevice isn't read before a connection was ever built.
        // A cached link to one MAC and a request for another MAC replaces the cache.
        if (connectionObservable == null || !bleDevice.getMacAddress().equals(rxBleDevice.getMacAddress())) {
            try {
                // Blocks the calling thread for 1500 ms before the new connection is set up.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            connectionObservable = rxBleDevice
                    .establishConnection(context, false)
                    .takeUntil(disconnectTriggerSubject)
                    .compose(new ConnectionSharingAdapter())
                    .doOnError(error -> {
                        // doOnError only observes the error, so subscribers still receive it in
                        // their own error handlers.
                        onConnectionError(error);
                    });
            bleDevice = rxBleDevice;
        }

        return connectionObservable;
    }


}
