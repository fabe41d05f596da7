/*
 * An identity function over byte-array observables that returns the given stream unchanged, so
 * flatMap can flatten an observable of observables into one stream.
 */
package app.ble;

import rx.Observable;
import rx.functions.Func1;

public final class ExtractObservableDashboardFunc implements Func1<Observable<byte[]>, Observable<byte[]>> {
  public static final ExtractObservableDashboardFunc INSTANCE = new ExtractObservableDashboardFunc();

  @Override
  public final Observable<byte[]> call(Observable<byte[]> observable) {
    return observable;
  }
}
