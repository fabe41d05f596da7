// Stand-in for MPAndroidChart's XAxis: not served here; the label position PracticeFragment sets
// on top of the shared axis settings.
package com.github.mikephil.charting.components;

/**
 * The horizontal axis; its labels go below or above the plot.
 */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;

    public XAxisPosition getPosition() {
        return position;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
