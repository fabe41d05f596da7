/*
 * Owns one RxBleClient, created in onCreate, and a DeviceManager built on first request;
 * activities reach both through static getters that cast their application context to this class.
 * It also holds a static connection observable and resets the key_is_downloading preference to "N"
 * at startup, so a download marked by an earlier process does not block new ones.
 */
package com.tordafen;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;

import rx.Observable;

public class TordafenApplication extends MultiDexApplication {
    private static Context context;
    private static Observable<RxBleConnection> connectionObservable = null;
    private RxBleClient rxBleClient;
    private DeviceManager deviceManager;

    public static Context getAppContext() {
        return TordafenApplication.context;
    }

    public static RxBleClient getRxBleClient(Context context) {
        // The application context must be this class for the cast to succeed.
        TordafenApplication application = (TordafenApplication) context.getApplicationContext();
        return application.rxBleClient;
    }

    public static DeviceManager getDeviceManager(Context context) {
        TordafenApplication application = (TordafenApplication) context.getApplicationContext();
        // Built with the context passed on the first call; later calls return the same instance.
        if (application.deviceManager == null)
            application.deviceManager = new DeviceManager(context);
        return application.deviceManager;
    }

    public static Observable<RxBleConnection> getObservableConnection() {
        return connectionObservable;
    }

    public static void setObservableConnection(Observable<RxBleConnection> observableConnection) {
        connectionObservable = observableConnection;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        rxBleClient = RxBleClient.create(this);
        RxBleClient.setLogLevel(Log.ERROR);
        TordafenApplication.context = getApplicationContext();

        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.title_shared_pref_file_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sharedPref.edit();
        // This runs before any activity starts, so each process begins with no download marked in
        // progress.
        spe.putString(getString(R.string.key_is_downloading), "N");
        spe.commit();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        connectionObservable = null;
    }
}
