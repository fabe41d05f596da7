// Stand-in for MPAndroidChart's LineDataSet: not served here; keeps the caller's List<Entry> by
// reference, and its colour; the other drawing settings PracticeFragment sets are not drawn.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

/**
 * The points of one line and how to draw them. The list is the caller's own: entries added to it
 * later are drawn after the chart's notifyDataSetChanged.
 */
public class LineDataSet {

    private final List<Entry> values;
    private int color = Color.rgb(140, 234, 255);
    private float xMin, xMax, yMin, yMax;

    public LineDataSet(List<Entry> values, String label) {
        this.values = values;
        calcMinMax();
    }

    /** Recomputes the bounds of the points, after the list or its entries changed. */
    public void calcMinMax() {
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        if (values == null) {
            return;
        }
        for (Entry e : values) {
            xMin = Math.min(xMin, e.getX());
            xMax = Math.max(xMax, e.getX());
            yMin = Math.min(yMin, e.getY());
            yMax = Math.max(yMax, e.getY());
        }
    }

    public List<Entry> getValues() {
        return values;
    }

    public int getEntryCount() {
        return values == null ? 0 : values.size();
    }

    public float getXMin() {
        return xMin;
    }

    public float getXMax() {
        return xMax;
    }

    public float getYMin() {
        return yMin;
    }

    public float getYMax() {
        return yMax;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** Circles are not drawn by the plain chart. */
    public void setDrawCircles(boolean enabled) {
    }

    /** Circles are not drawn by the plain chart. */
    public void setDrawCircleHole(boolean enabled) {
    }

    /** The fill is not drawn by the plain chart. */
    public void setDrawFilled(boolean filled) {
    }

    /** The fill is not drawn by the plain chart. */
    public void setFillColor(int color) {
    }
}
