/*
 * Shared single instance that accepts each emitted byte array and ignores it.
 */
package app.ble;

import rx.functions.Action1;

public final class DayByteLogger implements Action1<byte[]> {

    public static final DayByteLogger INSTANCE = new DayByteLogger();

    @Override
    public void call(byte[] bytes) {
    }

}
