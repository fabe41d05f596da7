// Stand-in for MPAndroidChart's IAxisValueFormatter: not served here; the one method the practice
// screen's x-axis formatter implements.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/**
 * Turns an axis value into the label drawn for it.
 */
public interface IAxisValueFormatter {

    String getFormattedValue(float value, AxisBase axis);
}
