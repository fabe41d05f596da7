/*
 * Calls the activity's setReferenceTime on each emitted byte array; the bytes themselves are
 * ignored, so only the emission matters.
 */
package app.ble;

import com.tordafen.DayLogViewActivity;

import rx.functions.Action1;

public final class DayReferenceTimeSetter implements Action1<byte[]> {
    public final DayLogViewActivity activity;

    public DayReferenceTimeSetter(DayLogViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(byte[] bytes) {
        activity.setReferenceTime();
    }
}
