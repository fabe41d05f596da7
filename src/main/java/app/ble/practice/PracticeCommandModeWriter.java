/*
 * Writes the payload given at construction to the command-mode characteristic of the connection
 * passed to call, returning the write's observable so it can be chained; the same array is sent on
 * every call.
 */
package app.ble.practice;

import com.tordafen.BluetoothLeService;
import com.polidea.rxandroidble.RxBleConnection;

import rx.Observable;
import rx.functions.Func1;

public final class PracticeCommandModeWriter implements Func1<RxBleConnection, Observable<byte[]>> {
    public final byte[] payload;

    public PracticeCommandModeWriter(byte[] payload) {
        this.payload = payload;
    }

    @Override
    public Observable<byte[]> call(RxBleConnection connection) {
        return connection.writeCharacteristic(
                BluetoothLeService.UUID_CHARACTERISTIC_COMMAND_MODE, payload);
    }
}
