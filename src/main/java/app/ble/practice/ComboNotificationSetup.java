/*
 * Shared function that sets up notifications on the combo characteristic of a connection,
 * returning an observable whose item is itself the observable of notification payloads, which
 * ObservableIdentity can flatten.
 */
package app.ble.practice;

import com.tordafen.BluetoothLeService;
import com.polidea.rxandroidble.RxBleConnection;

import rx.Observable;
import rx.functions.Func1;

public final class ComboNotificationSetup
        implements Func1<RxBleConnection, Observable<Observable<byte[]>>> {

    public static final ComboNotificationSetup INSTANCE = new ComboNotificationSetup();

    @Override
    public Observable<Observable<byte[]>> call(RxBleConnection connection) {
        return connection.setupNotification(
                BluetoothLeService.UUID_CHARACTERISTIC_COMBO);
    }
}
