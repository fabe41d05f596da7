package app.ble;

import rx.Observable;
import rx.functions.Func1;

public final class ExtractObservableDashboardFunc implements Func1 {
  public static final ExtractObservableDashboardFunc instance = new ExtractObservableDashboardFunc();

  @Override
  public final Object call(Object o) {
    // Identity mapping: the notification Observable passes through unchanged, for use in flatMap.
    Observable notificationObservable = (Observable) o;
    return notificationObservable;
  }
}
