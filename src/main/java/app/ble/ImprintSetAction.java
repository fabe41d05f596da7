/*
 * On each emitted byte array, calls setImprint on the activity reached through the reset-imprint
 * listener's outer field; the bytes are not inspected.
 */
package app.ble;

import com.tordafen.RingDetailsActivity;

import rx.functions.Action1;

public final class ImprintSetAction implements Action1<byte[]> {

    public final RingDetailsActivity.ResetImprintClickListener listener;

    public ImprintSetAction(RingDetailsActivity.ResetImprintClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void call(byte[] bytes) {
        listener.outer.setImprint();
    }
}
