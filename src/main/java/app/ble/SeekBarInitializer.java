/*
 * Syncs the fragment's seek bar and tooltip with its feedback entry after layout, once only, using
 * the fragment's initialized flag to skip every later layout pass.
 */
package app.ble;

import android.view.ViewTreeObserver;

import com.tordafen.ValenceSliderFragment;

public final class SeekBarInitializer implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ValenceSliderFragment fragment;

    public SeekBarInitializer(ValenceSliderFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        if (!fragment.initialized) {
            // A value of 0 puts the tooltip at index 3 with the flag true and leaves the bar's
            // progress untouched.
            if (fragment.feedbackEntry.value == 0) {
                fragment.updateSeekBarTooltip(3, true);
            } else {
                // Otherwise value minus one is used for both tooltip and progress, so value 5
                // gives index 4.
                fragment.updateSeekBarTooltip(fragment.feedbackEntry.value - 1, false);
                fragment.seekBar.setProgress(fragment.feedbackEntry.value - 1);
            }
            fragment.initialized = true;
        }
    }
}
