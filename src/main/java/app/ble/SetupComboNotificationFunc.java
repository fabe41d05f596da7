/*
 * Enables notifications on UUID_CHARACTERISTIC_COMBO for the given connection. The result emits an
 * inner observable once setup finishes, and that inner stream carries the bytes of each
 * notification.
 */
package app.ble;

import com.tordafen.BluetoothLeService;
import com.polidea.rxandroidble.RxBleConnection;

import rx.Observable;
import rx.functions.Func1;

public final class SetupComboNotificationFunc implements Func1<RxBleConnection, Observable<Observable<byte[]>>> {
  public static final SetupComboNotificationFunc INSTANCE = new SetupComboNotificationFunc();

  @Override
  public final Observable<Observable<byte[]>> call(RxBleConnection connection) {
    return connection.setupNotification(BluetoothLeService.UUID_CHARACTERISTIC_COMBO);
  }
}
