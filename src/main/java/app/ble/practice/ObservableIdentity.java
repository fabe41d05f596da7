/*
 * Identity function returning its input observable unchanged, for use where an inner observable is
 * passed to flatMap to flatten it.
 */
package app.ble.practice;

import rx.Observable;
import rx.functions.Func1;

public final class ObservableIdentity implements Func1<Observable<byte[]>, Observable<byte[]>> {

    public static final ObservableIdentity INSTANCE = new ObservableIdentity();

    @Override
    public Observable<byte[]> call(Observable<byte[]> observable) {
        return observable;
    }
}
