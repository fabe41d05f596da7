/*
 * Writes a fixed byte payload to the command-mode characteristic of each RxAndroidBle connection
 * passed to call, returning the write's observable so a caller can chain it, for example through
 * flatMap.
 */
package app.ble;

import com.tordafen.BluetoothLeService;
import com.polidea.rxandroidble.RxBleConnection;

import rx.Observable;
import rx.functions.Func1;

public final class CommandModeWriter implements Func1<RxBleConnection, Observable<byte[]>> {
    public final byte[] payload;

    public CommandModeWriter(byte[] payload) {
        this.payload = payload;
    }

    @Override
    public Observable<byte[]> call(RxBleConnection connection) {
        return connection.writeCharacteristic(
                BluetoothLeService.UUID_CHARACTERISTIC_COMMAND_MODE, payload);
    }
}
