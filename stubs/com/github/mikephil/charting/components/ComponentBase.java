// Stand-in for MPAndroidChart's ComponentBase: not served here; the switches PracticeFragment
// sets on the axes, legend and description, which the plain LineChart stand-in does not draw.
package com.github.mikephil.charting.components;

/**
 * A part of the chart that can be switched off and has a text colour.
 */
public abstract class ComponentBase {

    /** Axes, legend and description are not drawn by the plain chart. */
    public void setEnabled(boolean enabled) {
    }

    /** Texts are not drawn by the plain chart. */
    public void setTextColor(int color) {
    }
}
