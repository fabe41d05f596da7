/*
 * Writes the payload given at construction to the date-time characteristic of the connection
 * passed to call, returning the write's observable for chaining; the same array is used on every
 * call.
 */
package app.ble;

import com.tordafen.BluetoothLeService;
import com.polidea.rxandroidble.RxBleConnection;

import rx.Observable;
import rx.functions.Func1;

public final class DateTimeWriter implements Func1<RxBleConnection, Observable<byte[]>> {
    public final byte[] payload;

    public DateTimeWriter(byte[] payload) {
        this.payload = payload;
    }

    @Override
    public Observable<byte[]> call(RxBleConnection connection) {
        return connection.writeCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_DATETIME,
                payload);
    }
}
