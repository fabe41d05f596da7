// Stand-in for MPAndroidChart's ComponentBase: not served here; the enabled flag and text colour
// shared by the axes, legend and description of the plain LineChart stand-in.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * A part of the chart that can be switched off and has a text colour.
 */
public abstract class ComponentBase {

    private boolean enabled = true;
    private int textColor = Color.BLACK;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }
}
