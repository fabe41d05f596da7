package app.ble;

import com.tordafen.BluetoothLeService;
import com.polidea.rxandroidble.RxBleConnection;

import rx.functions.Func1;

public final class WriteCommandModeDayLogCFunc implements Func1 {
  public final byte[] bytes;

  public WriteCommandModeDayLogCFunc(byte[] bytes) {
      this.bytes = bytes;
  }

  @Override
  public final Object call(Object o) {
    // Writes the constructor-supplied bytes to the command-mode characteristic for each emitted
    // connection.
    return ((RxBleConnection) o).writeCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_COMMAND_MODE, bytes);
  }
}
