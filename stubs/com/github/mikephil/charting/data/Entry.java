// Stand-in for MPAndroidChart's Entry: not served here; one (x, y) point of a line, with the
// accessors PracticeFragment calls.
package com.github.mikephil.charting.data;

/**
 * One point of a data set. It may be changed in place; the chart shows the change after
 * notifyDataSetChanged and invalidate.
 */
public class Entry {

    private float x;
    private float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }
}
