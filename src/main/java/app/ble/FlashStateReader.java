/*
 * Shared stateless function that reads the flash-state characteristic from the connection it is
 * applied to, returning the read's observable and leaving the result bytes to the subscriber.
 */
package app.ble;

import com.tordafen.BluetoothLeService;
import com.polidea.rxandroidble.RxBleConnection;

import rx.Observable;
import rx.functions.Func1;

public final class FlashStateReader implements Func1<RxBleConnection, Observable<byte[]>> {

    public static final FlashStateReader INSTANCE = new FlashStateReader();

    @Override
    public Observable<byte[]> call(RxBleConnection connection) {
        return connection.readCharacteristic(
                BluetoothLeService.UUID_CHARACTERISTIC_FLASH_STATE);
    }
}
