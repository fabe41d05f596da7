/*
 * Shared single instance that accepts each emitted byte array and ignores it.
 */
package app.ble;

import rx.functions.Action1;

public final class FetchByteLogger implements Action1<byte[]> {
    public static final FetchByteLogger INSTANCE = new FetchByteLogger();

    @Override
    public void call(byte[] bytes) {
    }
}
