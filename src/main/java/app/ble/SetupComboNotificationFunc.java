package app.ble;

import com.tordafen.BluetoothLeService;
import com.polidea.rxandroidble.RxBleConnection;

import rx.functions.Func1;

public final class SetupComboNotificationFunc implements Func1 {
  public static final SetupComboNotificationFunc instance = new SetupComboNotificationFunc();

  @Override
  public final Object call(Object o) {
    // Enables combo notifications and emits an Observable of value updates for each connection.
    return ((RxBleConnection) o).setupNotification(BluetoothLeService.UUID_CHARACTERISTIC_COMBO);
  }
}
