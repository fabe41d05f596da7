// Stand-in for MPAndroidChart's YAxis: not served here; a vertical axis with the shared axis
// settings.
package com.github.mikephil.charting.components;

/**
 * A vertical axis, on the left or the right of the plot.
 */
public class YAxis extends AxisBase {
}
