/*
 * Draws a filled green circle with a short bold white text centred in it. The circle is sized from
 * the view's padded bounds, and the text shrinks to fit across it. setMmValue stores the text and
 * triggers a redraw.
 */
package com.tordafen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round badge with the current mood level written in its centre.
 */
public class BadgeView extends View {
    /**
     * Size used when the layout gives wrap_content, in dp.
     */
    private static final int DEFAULT_SIZE_DP = 48;

    private Paint circlePaint;
    private Paint textPaint;
    /**
     * Starts empty, and setMmValue maps null to empty, so onDraw always has a string to measure
     * and draw.
     */
    private String mmValue = "";

    public BadgeView(Context context) {
        super(context);
        initialise();
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialise();
    }

    private void initialise() {
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(Color.parseColor("#008f67"));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    /**
     * Shows the given text, e.g. "47", in the badge.
     */
    public void setMmValue(String mmValue) {
        this.mmValue = mmValue == null ? "" : mmValue;
        invalidate();
    }

    /** The text the badge shows. */
    public String getMmValue() {
        return mmValue;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Converts dp to pixels with rounding: at density 2.0, 48 × 2.0 + 0.5 = 96.5, cast down to
        // 96. resolveSize keeps this for wrap_content, capped by the parent's limit, and gives way
        // to an exact size.
        int defaultSize = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density + 0.5f);
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec),
                resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2f;
        // Padding larger than the view leaves no room, so nothing is drawn.
        if (radius <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;

        canvas.drawCircle(cx, cy, radius, circlePaint);

        // The text is half the diameter high, and shrinks further if it would not fit across.
        textPaint.setTextSize(radius);
        float textWidth = textPaint.measureText(mmValue);
        if (textWidth > radius * 1.6f) {
            // Text width grows in step with text size, so scaling by 1.6r/width brings the width
            // to 1.6r. With radius 48, a width of 100 exceeds 76.8, so the size becomes 48 × 48 ×
            // 1.6 / 100 ≈ 36.9.
            textPaint.setTextSize(radius * radius * 1.6f / textWidth);
        }
        // Ascent is negative and descent positive, so subtracting their mean from the centre puts
        // the middle of the glyphs on cy.
        float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(mmValue, cx, baseline, textPaint);
    }
}
