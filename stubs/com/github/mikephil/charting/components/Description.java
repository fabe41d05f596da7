// Stand-in for MPAndroidChart's Description: not served here; the text PracticeFragment sets,
// which the plain LineChart stand-in does not draw.
package com.github.mikephil.charting.components;

/**
 * Description text of a chart.
 */
public class Description extends ComponentBase {

    /** The description is not drawn by the plain chart. */
    public void setText(String text) {
    }
}
