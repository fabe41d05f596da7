/*
 * Maps a connection to a read of the UUID_CHARACTERISTIC_FLASH_STATE characteristic, whose
 * observable emits the value bytes once the read completes. It holds no state, so one instance
 * serves all callers.
 */
package app.ble;

import com.tordafen.BluetoothLeService;
import com.polidea.rxandroidble.RxBleConnection;

import rx.Observable;
import rx.functions.Func1;

public final class ReadFlashStateRingFunc implements Func1<RxBleConnection, Observable<byte[]>> {
  public static final ReadFlashStateRingFunc instance = new ReadFlashStateRingFunc();

  @Override
  public final Observable<byte[]> call(RxBleConnection connection) {
    return connection.readCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_FLASH_STATE);
  }
}
