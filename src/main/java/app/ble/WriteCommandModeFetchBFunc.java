/*
 * Writes the byte array given at construction to UUID_CHARACTERISTIC_COMMAND_MODE on the
 * connection passed in. The observable emits the written bytes once the write completes.
 */
package app.ble;

import com.tordafen.BluetoothLeService;
import com.polidea.rxandroidble.RxBleConnection;

import rx.Observable;
import rx.functions.Func1;

public final class WriteCommandModeFetchBFunc implements Func1<RxBleConnection, Observable<byte[]>> {
  /**
   * Keeps the caller's own array, so changes made before call runs change what is written.
   */
  public final byte[] bytes;

  public WriteCommandModeFetchBFunc(byte[] bytes) {
      this.bytes = bytes;
  }

  @Override
  public final Observable<byte[]> call(RxBleConnection connection) {
    return connection.writeCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_COMMAND_MODE, bytes);
  }
}
