// Stand-in for MPAndroidChart's XAxis: not served here; the label position PracticeFragment sets
// on top of the shared axis settings.
package com.github.mikephil.charting.components;

/**
 * The horizontal axis.
 */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    /** Labels are not drawn by the plain chart. */
    public void setPosition(XAxisPosition position) {
    }
}
