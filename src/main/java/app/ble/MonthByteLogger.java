/*
 * Shared single instance that accepts each emitted byte array and ignores it.
 */
package app.ble;

import rx.functions.Action1;

public final class MonthByteLogger implements Action1<byte[]> {
    public static final MonthByteLogger INSTANCE = new MonthByteLogger();

    @Override
    public void call(byte[] bytes) {
    }
}
