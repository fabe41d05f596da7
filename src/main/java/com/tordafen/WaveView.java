package com.tordafen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circle filled with water up to waterLevelRatio, its surface a sine wave. WaveHelper animates
 * waveShiftRatio, waterLevelRatio and amplitudeRatio through ObjectAnimator, so the setters must
 * keep these names.
 */
public class WaveView extends View {
    private static final float DEFAULT_AMPLITUDE_RATIO = 0.05f;
    private static final float DEFAULT_WATER_LEVEL_RATIO = 0.5f;

    /**
     * Horizontal shift of the wave as a fraction of the width, 0 to 1 for one full period.
     */
    private float waveShiftRatio = 0f;
    /**
     * Water height as a fraction of the view height, 0 empty and 1 full.
     */
    private float waterLevelRatio = DEFAULT_WATER_LEVEL_RATIO;
    /**
     * Wave amplitude as a fraction of the view height.
     */
    private float amplitudeRatio = DEFAULT_AMPLITUDE_RATIO;

    private boolean showWave = false;

    private Paint backgroundPaint;
    private Paint behindWavePaint;
    private Paint frontWavePaint;
    private Paint borderPaint;

    private final Path clipPath = new Path();
    private final Path wavePath = new Path();

    public WaveView(Context context) {
        super(context);
        initialise();
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialise();
    }

    private void initialise() {
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.parseColor("#e0e0e0"));

        behindWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        behindWavePaint.setStyle(Paint.Style.FILL);
        behindWavePaint.setColor(Color.parseColor("#66008f67"));

        frontWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        frontWavePaint.setStyle(Paint.Style.FILL);
        frontWavePaint.setColor(Color.parseColor("#008f67"));

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(0);
    }

    /**
     * A width of 0 or less draws no border.
     */
    public void setBorder(int width, int color) {
        borderPaint.setStrokeWidth(Math.max(width, 0));
        borderPaint.setColor(color);
        invalidate();
    }

    public void setShowWave(boolean showWave) {
        this.showWave = showWave;
        invalidate();
    }

    public float getWaveShiftRatio() {
        return waveShiftRatio;
    }

    public void setWaveShiftRatio(float waveShiftRatio) {
        if (this.waveShiftRatio != waveShiftRatio) {
            this.waveShiftRatio = waveShiftRatio;
            invalidate();
        }
    }

    public float getWaterLevelRatio() {
        return waterLevelRatio;
    }

    public void setWaterLevelRatio(float waterLevelRatio) {
        if (this.waterLevelRatio != waterLevelRatio) {
            this.waterLevelRatio = waterLevelRatio;
            invalidate();
        }
    }

    public float getAmplitudeRatio() {
        return amplitudeRatio;
    }

    public void setAmplitudeRatio(float amplitudeRatio) {
        if (this.amplitudeRatio != amplitudeRatio) {
            this.amplitudeRatio = amplitudeRatio;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        float borderWidth = borderPaint.getStrokeWidth();
        float radius = Math.min(width, height) / 2f - borderWidth;
        if (radius <= 0) {
            return;
        }
        float cx = width / 2f;
        float cy = height / 2f;

        canvas.drawCircle(cx, cy, radius, backgroundPaint);

        if (showWave) {
            clipPath.reset();
            clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(clipPath);
            // The wave behind is a quarter period ahead of the front one, so both stay visible.
            drawWave(canvas, behindWavePaint, waveShiftRatio + 0.25f, cx - radius, cy - radius, 2 * radius);
            drawWave(canvas, frontWavePaint, waveShiftRatio, cx - radius, cy - radius, 2 * radius);
            canvas.restore();
        }

        if (borderWidth > 0) {
            canvas.drawCircle(cx, cy, radius + borderWidth / 2f, borderPaint);
        }
    }

    /**
     * Fills below one period of a sine wave across the square at (left, top) with the given size.
     */
    private void drawWave(Canvas canvas, Paint paint, float shift, float left, float top, float size) {
        float waterTop = top + size * (1f - waterLevelRatio);
        float amplitude = size * amplitudeRatio;
        float bottom = top + size;

        wavePath.reset();
        wavePath.moveTo(left, bottom);
        int steps = Math.max(2, (int) size);
        for (int i = 0; i <= steps; i++) {
            float fraction = (float) i / steps;
            double angle = 2 * Math.PI * (fraction + shift);
            wavePath.lineTo(left + fraction * size, waterTop + (float) (amplitude * Math.sin(angle)));
        }
        wavePath.lineTo(left + size, bottom);
        wavePath.close();
        canvas.drawPath(wavePath, paint);
    }
}
