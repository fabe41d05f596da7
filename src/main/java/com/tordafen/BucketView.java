/*
 * Renders a filled wave whose baseline height follows level, a percentage. Each onDraw call reads
 * the view size and maps level to a baseline. It sets the phase from whole seconds since
 * construction times speed, traces a sine curve across the width and fills the shape below it with
 * a vertical gradient. The wave therefore moves only when the view is redrawn.
 */
package com.tordafen;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * @desc draws a gradient-filled wave whose height follows the level (0-100).
 */
public class BucketView extends View {

    public Handler handler;

    private final String TAG = "BucketView";


    public double pi2;
    public float phi;
    public float level = 50f;
    public float speed = 2f;

    public float amplitude = 5f;
    public long t0;
    public float y;
    private int colorLogoTurquoise = Color.parseColor("#008f67");
    private int colorFlowTurquoise = Color.parseColor("#4bb494");
    public int w;
    public int h;
    private ValueAnimator mTimerAnimator;

    public BucketView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler(Looper.getMainLooper());
        // Whole seconds, so the wave phase advances in one-second steps.
        t0 = System.currentTimeMillis() / 1000;
        postInvalidate();
    }

    public BucketView(Context context) {
        super(context);
        handler = new Handler(Looper.getMainLooper());
        t0 = System.currentTimeMillis() / 1000;
    }


    public BucketView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        handler = new Handler(Looper.getMainLooper());
        t0 = System.currentTimeMillis() / 1000;
    }

    private float wave(float xOffset) {
        // One full sine period spans the width. The result is subtracted from y because screen y
        // grows downward, so with phi 0 the point at x = w/4 is a crest amplitude pixels above the
        // baseline.
        return (float) (y - Math.sin((xOffset / w) * pi2 + phi) * amplitude);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final long elapsedTime = (System.currentTimeMillis() / 1000) - t0;
        w = getWidth();
        h = getHeight();

        // Keeps crests and troughs inside the view: with h 200 and amplitude 5, level 0 gives 195,
        // level 100 gives 5 and level 50 gives 100.
        y = h - amplitude - ((h - amplitude * 2) * level / 100);
        pi2 = 2 * Math.PI;
        phi = elapsedTime * speed;

        Path waterPath = new Path();
        waterPath.moveTo(0, h);
        for (float x = 0; x < w; x += 10) {
            waterPath.lineTo(x, wave(x));
        }
        // The loop stops before w, so the right edge gets its own point here.
        waterPath.lineTo(w, wave(w));
        waterPath.lineTo(w, h);
        waterPath.close();

        Paint paint = new Paint();
        Shader shader = new LinearGradient(0, 0, 0, getHeight(), colorLogoTurquoise, colorFlowTurquoise, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        canvas.drawPath(waterPath, paint);
        canvas.clipPath(waterPath);
    }
}
