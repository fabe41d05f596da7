/*
 * Draws a daily chart as a step line over colored horizontal bands. Callers clear it, add one
 * value per column with addItem (expected in 0..100), then request layout and redraw. onMeasure
 * derives the column width from the item count and the vertical scale from the height. onDraw uses
 * those factors to paint the background, the bands, a white mask above the step line, optional
 * grid lines and a middle axis. saveGraphToDevice renders the same drawing into a bitmap and
 * stores it.
 */
package com.tordafen.analytics;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.tordafen.R;
import com.tordafen.Utils;

import java.util.ArrayList;
import java.util.List;

public class TimeView extends View {
    public Context myContext;
    /**
     * Items are drawn in list order, one column each.
     */
    private List<Item> itemList = new ArrayList<>();

    public Paint backgroundPaint, beigePaint, lightGreenPaint, mediumGreenPaint, darkGreenPaint, violetPaint, redPaint;
    public Paint middleYPaint, horizontalLinesPaint, mmPathPaint;
    /**
     * Pixels per column and per value unit, set in onMeasure; both are 0 until the first measure.
     */
    public float xFactor, yFactor;
    public float xPadding, yPadding;
    /**
     * Pixel heights, measured from the bottom, where each band ends; set in onMeasure.
     */
    public float beigeYScale, lightGreenYScale, mediumGreenYScale, darkGreenYScale, violetYScale, redYScale;
    public boolean horizontalLines;

    public TimeView(Context context) {
        super(context);
        init(context);
    }

    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.TimeView,
                0, 0);

        try {
            // Only this constructor reads the attribute, defaulting to true; the other
            // constructors leave horizontalLines false.
            horizontalLines = a.getBoolean(R.styleable.TimeView_horizontalLines, true);
        } finally {
            a.recycle();
        }

        init(context);
    }

    public TimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }


    private void init(Context context) {
        myContext = context;

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(ContextCompat.getColor(context, R.color.colorWhite));

        beigePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        beigePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        beigePaint.setColor(ContextCompat.getColor(context, R.color.mm_beige));

        lightGreenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lightGreenPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        lightGreenPaint.setColor(ContextCompat.getColor(context, R.color.mm_light_green));

        mediumGreenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mediumGreenPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mediumGreenPaint.setColor(ContextCompat.getColor(context, R.color.mm_medium_green));

        darkGreenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        darkGreenPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        darkGreenPaint.setColor(ContextCompat.getColor(context, R.color.mm_dark_green));

        violetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        violetPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        violetPaint.setColor(ContextCompat.getColor(context, R.color.mm_violet));

        redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        redPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        redPaint.setColor(ContextCompat.getColor(context, R.color.mm_red));

        middleYPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        middleYPaint.setStyle(Paint.Style.STROKE);
        middleYPaint.setStrokeWidth(4f);
        middleYPaint.setColor(ContextCompat.getColor(context, R.color.colorThickGrey));

        horizontalLinesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        horizontalLinesPaint.setStyle(Paint.Style.STROKE);
        horizontalLinesPaint.setStrokeWidth(3f);
        horizontalLinesPaint.setColor(ContextCompat.getColor(context, R.color.light_grey));
        // Alpha 90 out of 255 keeps the grid lines faint over the bands.
        horizontalLinesPaint.setAlpha(90);

        mmPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mmPathPaint.setStyle(Paint.Style.FILL);
        // A white fill matching the background, used to mask everything above the step line.
        mmPathPaint.setColor(ContextCompat.getColor(context, R.color.colorWhite));
    }

    public void addItem(int x, int y) {
        itemList.add(new Item(x, y));
    }

    public void clear() {
        itemList.clear();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Background
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);

        // Areas
        if (itemList.size() > 0) {
            canvas.drawRect(0, getHeight() - beigeYScale, getWidth(), getHeight(), beigePaint);
            canvas.drawRect(0, getHeight() - lightGreenYScale, getWidth(), getHeight() - beigeYScale, lightGreenPaint);
            canvas.drawRect(0, getHeight() - mediumGreenYScale, getWidth(), getHeight() - lightGreenYScale, mediumGreenPaint);
            canvas.drawRect(0, getHeight() - darkGreenYScale, getWidth(), getHeight() - mediumGreenYScale, darkGreenPaint);
            canvas.drawRect(0, getHeight() - violetYScale, getWidth(), getHeight() - darkGreenYScale, violetPaint);
            canvas.drawRect(0, 0, getWidth(), getHeight() - violetYScale, redPaint);
        }

        // MM values
        if (itemList.size() > 0) {
            // Drawn after the bands so the white mask hides them above each value, leaving color
            // only beneath the line.
            drawMMValues(canvas);
        }

        // The grid and axis come last so they stay visible over both the bands and the mask.
        if (horizontalLines) {
            drawHorizontalLines(canvas);
        }

        // Draw y center axis
        canvas.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2, middleYPaint);
    }

    /**
     * Traces a closed shape from the top-left corner down to the first value, across each item as
     * a flat step, then up to the top-right corner; filled white, it leaves the bands visible only
     * under the steps. With width 620 and 31 items, xFactor is 20; with yFactor 5, an item at
     * index 2 with value 40 spans x 40 to 60 at y 500 - 200 = 300. The list must not be empty,
     * which onDraw checks.
     */
    private void drawMMValues(Canvas canvas) {
        Path p = new Path();
        p.moveTo(0, 0);
        p.lineTo(0, getHeight() - itemList.get(0).y * yFactor);

        for (int i = 0; i < itemList.size(); i++) {
            p.lineTo(i * xFactor, getHeight() - itemList.get(i).y * yFactor);
            p.lineTo((i + 1) * xFactor, getHeight() - itemList.get(i).y * yFactor);
        }
        p.lineTo(getWidth(), 0);
        p.close();

        canvas.drawPath(p, mmPathPaint);
    }

    private void drawHorizontalLines(Canvas canvas) {
        // Nine lines at 10, 20 … 90 value units, measured from the top edge.
        for (int i = 1; i < 10; i++) {
            canvas.drawLine(0, i * 10 * yFactor, getWidth(), i * 10 * yFactor, horizontalLinesPaint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wid = MeasureSpec.getSize(widthMeasureSpec);
        int hei = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(wid, hei);

        // Falls back to 31 columns when the list is empty so the division never uses zero; a
        // change in item count needs a new measure pass for the width to follow.
        xFactor = (float) wid / (itemList.isEmpty() ? 31 : itemList.size());
        yFactor = hei / 100.0F;
        xPadding = xFactor / 4;
        yPadding = yFactor / 4;

        // Band boundaries as value units of height: 33.3 for beige, then steps of about 13.33 up
        // to 86.67.
        redYScale = yFactor * 86.67F;
        violetYScale = yFactor * 86.67F;
        darkGreenYScale = yFactor * 73.33F;
        mediumGreenYScale = yFactor * 60.0F;
        lightGreenYScale = yFactor * 46.67F;
        beigeYScale = yFactor * 33.3F;
    }

    public void saveGraphToDevice() {
        // The bitmap takes the current laid-out size, so the view must have a non-zero width and
        // height, which createBitmap requires.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable drawable = this.getBackground();
        // Paints the view's own background drawable first, or white if there is none, so the saved
        // image is not transparent.
        if (drawable != null) {
            drawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }

        // draw runs the full drawing pass, onDraw included, onto the bitmap's canvas.
        this.draw(canvas);

        Utils.saveToDevice(getContext(), "TimeGraph.png", bitmap);
    }

    public class Item {
        public int x;
        public int y;

        public Item(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }
}
