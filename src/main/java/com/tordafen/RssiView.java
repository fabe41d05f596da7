/*
 * Draws a four-bar signal meter whose bars fill in turquoise up to the current level and stay
 * light gray above it. setLogLevel turns an RSSI reading into a level from 1 to 4, clamps it
 * through setLevel and asks for a redraw. onDraw then paints the bars from the level field.
 */
package com.tordafen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;

public class RssiView extends View {
    /**
     * Starts at 80, so every bar draws filled until a level is set; setLevel clamps later values
     * to 0..4.
     */
    public int level = 80;

    public Paint textPaint;
    public Paint linePaint;
    public Paint boxPaint1;
    public Paint boxPaint2;
    public Paint textPaint1;
    public Paint textPaint2;

    public int lightGray = Color.parseColor("#e0e0e0");
    private int mmLogoTurquoise = Color.parseColor("#008f67");

    private CountDownTimer timer;

    public float scaleFactor;

    public RssiView(Context c) {
        super(c);
        initialise();
    }


    public int getLevel() {
        return level;
    }


    public void initialise() {

        // Density turns the 14 dp text sizes below into pixels; the bar geometry in onDraw is not
        // scaled by it.
        scaleFactor = this.getResources().getDisplayMetrics().density;

        textPaint = new Paint();
        linePaint = new Paint();
        boxPaint1 = new Paint();
        boxPaint2 = new Paint();
        textPaint1 = new Paint();
        textPaint2 = new Paint();

        linePaint.setStrokeWidth(1);
        linePaint.setColor(0xFFC5C5C5);
        textPaint.setColor(0xFFC5C5C5);
        textPaint.setTextSize(14 * scaleFactor);

        boxPaint1.setColor(lightGray);
        boxPaint2.setColor(mmLogoTurquoise);

        textPaint1.setColor(0xFFFFBB33);
        textPaint2.setColor(0xFF218B21);

        textPaint1.setTextSize(14 * scaleFactor);
        textPaint2.setTextSize(14 * scaleFactor);
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        Paint p;

        // Bar left edges and heights are raw pixels. Each bar is 15 wide and stands on a baseline
        // 3 pixels above the bottom, so the tallest reaches 63 pixels up.
        int[] l = {50, 70, 90, 110};
        int[] t = {15, 30, 45, 60};

        // Bar i is filled when level > i: level 2 fills the first two bars, and level 0 leaves all
        // four gray.
        int bottom = height - 3;


        // Box 1
        p = level > 0 ? boxPaint2 : boxPaint1;
        canvas.drawRect(l[0], bottom - t[0], l[0] + 15, bottom, p);

        // Box 2
        p = level > 1 ? boxPaint2 : boxPaint1;
        canvas.drawRect(l[1], bottom - t[1], l[1] + 15, bottom, p);

        // Box 3
        p = level > 2 ? boxPaint2 : boxPaint1;
        canvas.drawRect(l[2], bottom - t[2], l[2] + 15, bottom, p);

        // Box 4
        p = level > 3 ? boxPaint2 : boxPaint1;
        canvas.drawRect(l[3], bottom - t[3], l[3] + 15, bottom, p);

    }


    /**
     * Clamps to 0..4, so 7 becomes 4 and -2 becomes 0. It does not redraw; setLogLevel calls
     * invalidate after it.
     */
    public void setLevel(int l) {
        level = Math.min(4, l);
        level = Math.max(level, 0);
    }


    public void setLogLevel(float rssi) {
        setLevel(computeLogLevel(rssi));
        this.invalidate();
    }


    public RssiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    public RssiView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialise();
    }


    /*
     * maps an RSSI value to a number of filled bars from 1 to 4
     */
    private int computeLogLevel(float rssi) {
        int l = 1;

        // The thresholds are strict. -55 gives 4, exactly -60 gives 3, -75 gives 2, and -80 or
        // lower gives 1, so a reading never shows zero bars.
        if (rssi > -60)
            l = 4;
        else if (rssi > -70)
            l = 3;
        else if (rssi > -80)
            l = 2;
        else
            l = 1;

        return l;
    }

}
