/*
 * Applies each animated value as the text color of the reset-imprint button on the listener's
 * outer activity, so a color animation recolors the button frame by frame.
 */
package app.ble;

import android.animation.ValueAnimator;

import com.tordafen.RingDetailsActivity;

public final class ResetButtonColorListener implements ValueAnimator.AnimatorUpdateListener {
    public final RingDetailsActivity.ResetImprintClickListener listener;

    public ResetButtonColorListener(RingDetailsActivity.ResetImprintClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The cast requires the animator to produce Integer values; any other value type throws
        // ClassCastException here.
        listener.outer.buttonResetImprint
                .setTextColor((int) animation.getAnimatedValue());
    }
}
