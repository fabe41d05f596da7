// Stand-in for MPAndroidChart's Legend: not served here; only the enabled flag PracticeFragment
// switches (inherited), read by the plain LineChart stand-in.
package com.github.mikephil.charting.components;

/**
 * The chart's legend: a colour swatch and the data set's label.
 */
public class Legend extends ComponentBase {
}
