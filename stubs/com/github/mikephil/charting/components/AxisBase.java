// Stand-in for MPAndroidChart's AxisBase: not served here; the axis settings PracticeFragment
// sets. The plain LineChart stand-in draws with the range; labels, grid and lines are not drawn.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * Settings shared by the x and y axes. A minimum or maximum that was never set is taken from the
 * data.
 */
public abstract class AxisBase extends ComponentBase {

    private float axisMinimum;
    private float axisMaximum;
    private boolean customAxisMin = false;
    private boolean customAxisMax = false;

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMinimum(float min) {
        customAxisMin = true;
        axisMinimum = min;
    }

    public boolean isAxisMinCustom() {
        return customAxisMin;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public void setAxisMaximum(float max) {
        customAxisMax = true;
        axisMaximum = max;
    }

    public boolean isAxisMaxCustom() {
        return customAxisMax;
    }

    /** Labels are not drawn by the plain chart. */
    public void setValueFormatter(IAxisValueFormatter formatter) {
    }

    /** Labels are not drawn by the plain chart. */
    public void setGranularity(float granularity) {
    }

    /** The grid is not drawn by the plain chart. */
    public void setDrawGridLines(boolean enabled) {
    }

    /** The grid is not drawn by the plain chart. */
    public void setGridColor(int color) {
    }

    /** The axis line is not drawn by the plain chart. */
    public void setAxisLineColor(int color) {
    }

    /** Labels are not drawn by the plain chart. */
    public void setLabelCount(int count, boolean force) {
    }
}
