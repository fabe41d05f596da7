// Stand-in for MPAndroidChart's Legend: not served here; only the switch PracticeFragment sets
// (inherited), which the plain LineChart stand-in does not draw.
package com.github.mikephil.charting.components;

/**
 * The chart's legend.
 */
public class Legend extends ComponentBase {
}
