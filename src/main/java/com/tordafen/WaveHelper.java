/*
 * Drives a WaveView with an animator set that scrolls the wave sideways forever while holding the
 * water level and amplitude fixed. The constructor builds the set but does not run it; start()
 * shows the wave and plays it. setLevel ends the current set and builds a new one around the new
 * level, so start() must be called again for the change to appear.
 */
package com.tordafen;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

public class WaveHelper {
    private WaveView mWaveView;
    /**
     * Water level ratio used by the next animator set built; defaults to half.
     */
    private float level = 0.5f;
    private AnimatorSet mAnimatorSet;

    public WaveHelper(WaveView waveView) {
        mWaveView = waveView;
        initAnimation();
    }

    public void cancel() {
        if(mAnimatorSet != null) {
            // end() rather than cancel() is used, so each animator jumps to its final value before
            // the set is rebuilt.
            mAnimatorSet.end();
        }
    }

    /**
     * Ends the running animator set and builds a new one. The new level appears after start() is
     * called.
     */
    public void setLevel(float level) {
        this.level = level;
        cancel();
        initAnimation();
    }

    private void initAnimation() {
        List<Animator> animators = new ArrayList<>();

        // horizontal animation.
        // wave waves infinitely.
        ObjectAnimator waveShiftAnim = ObjectAnimator.ofFloat(
                mWaveView, "waveShiftRatio", 0f, 1f);
        waveShiftAnim.setRepeatCount(ValueAnimator.INFINITE);
        // One full horizontal shift every five seconds, repeated without end.
        waveShiftAnim.setDuration(5000);
        waveShiftAnim.setInterpolator(new LinearInterpolator());
        animators.add(waveShiftAnim);

        // vertical animation.
        // water level is held at the current level
        ObjectAnimator levelAnim = ObjectAnimator.ofFloat(
                mWaveView, "waterLevelRatio", level, level);
        levelAnim.setDuration(10000);
        levelAnim.setInterpolator(new DecelerateInterpolator());
        animators.add(levelAnim);

        // amplitude animation.
        // amplitude is kept constant
        ObjectAnimator amplitudeAnim = ObjectAnimator.ofFloat(
                mWaveView, "amplitudeRatio", 0.05f, 0.05f);
        amplitudeAnim.setRepeatCount(ValueAnimator.INFINITE);
        amplitudeAnim.setRepeatMode(ValueAnimator.REVERSE);
        amplitudeAnim.setDuration(100);
        amplitudeAnim.setInterpolator(new LinearInterpolator());
        animators.add(amplitudeAnim);

        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playTogether(animators);
    }

    public void start() {
        mWaveView.setShowWave(true);
        if(mAnimatorSet != null) {
            mAnimatorSet.start();
        }
    }
}
