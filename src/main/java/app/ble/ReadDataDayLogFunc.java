package app.ble;

import com.tordafen.BluetoothLeService;
import com.polidea.rxandroidble.RxBleConnection;

import rx.functions.Func1;

public final class ReadDataDayLogFunc implements Func1 {
  public static final ReadDataDayLogFunc instance = new ReadDataDayLogFunc();

  @Override
  public final Object call(Object o) {
    // Reads the data characteristic; one shared stateless instance serves every caller.
    return ((RxBleConnection) o).readCharacteristic(BluetoothLeService.UUID_CHARACTERISTIC_DATA);
  }
}
