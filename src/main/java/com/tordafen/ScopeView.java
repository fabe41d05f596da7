/*
 * Draws a scrolling line trace of the most recent 180 samples. addSignalValue appends a sample,
 * drops the oldest and asks for a redraw. onDraw finds the sample range, widens it and maps each
 * sample through getYPoint, which reads the ymin, ymax and viewHeight that onDraw has just set.
 */
package com.tordafen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class ScopeView extends View {
    /**
     * The whole buffer is filled with this value when the first sample arrives, so the trace
     * starts flat.
     */
    public float baseLine = 16384;

    public int signalArrayLength = 180;
    public int viewWidth = 0;
    public int viewHeight = 0;

    public float ymax = 0;
    public float ymin = 0;

    public Random rand = new Random();
    public int min = 0;
    public int max = 11;

    public ArrayList<Float> signal;

    private static final int MINIMUM_WINDOW_HEIGHT = 400;

    private Paint colorIntensePurplePaint;

    public ScopeView(Context c) {
        super(c);

        signal = new ArrayList<Float>();
    }


    /**
     * Puts ymin at the bottom edge and ymax at 40% of the height from the top.
     */
    private float getYPoint(int k) {
        return (viewHeight - ((viewHeight * 0.6f)) * (signal.get(k) - ymin) / (ymax - ymin));
    }


    public void addSignalValue(float s) {
        // The list stays at signalArrayLength entries: the first call pads it, and each add is
        // paired with removing the oldest entry.
        if (signal.size() == 0) {
          Float[] initialSignal = new Float[signalArrayLength];
          Arrays.fill(initialSignal, baseLine);
          signal = new ArrayList<Float>(Arrays.asList(initialSignal));
        }

        signal.add(s);
        signal.remove(0);
        invalidate();
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int colorIntensePurple = Color.parseColor("#824d90");

        colorIntensePurplePaint = new Paint();
        colorIntensePurplePaint.setStyle(Paint.Style.STROKE);
        colorIntensePurplePaint.setColor(colorIntensePurple);
        colorIntensePurplePaint.setStrokeWidth(getResources().getDimension(R.dimen.scope_view_stroke_width));

        if (signal.size() == 0) return;

        viewWidth = getWidth();
        viewHeight = getHeight();

        Float[] temp = new Float[signal.size()];
        signal.toArray(temp);
        Arrays.sort(temp);


        ymax = temp[temp.length - 1];
        ymin = temp[0];

        float d = ymax - ymin;

        // Example: samples from 16300 to 16500 give d = 200, which is raised to 400. ymax becomes
        // about 16633 and ymin 16100, so the trace spans 0.55 to 0.775 of the height. The range
        // never drops below 333, so getYPoint cannot divide by zero.
        if (d < MINIMUM_WINDOW_HEIGHT) {
            d = MINIMUM_WINDOW_HEIGHT;
        }


        ymax = ymax + d / 3;
        ymin = ymin - d / 2;

        // Draw signal
        Path path = new Path();

        path.moveTo(0, getYPoint(0));

        for (int k = 1; k < signal.size(); k++) {
            // Integer division places sample k at k/180 of the width, truncated, so the newest
            // sample stops just short of the right edge.
            path.lineTo(viewWidth * k / signalArrayLength, getYPoint(k));
        }

        canvas.drawPath(path, colorIntensePurplePaint);
    }

    public ScopeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        signal = new ArrayList<Float>();
    }

    public ScopeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        signal = new ArrayList<Float>();
    }
}
