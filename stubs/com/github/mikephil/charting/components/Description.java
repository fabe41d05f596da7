// Stand-in for MPAndroidChart's Description: not served here; the text the plain LineChart
// stand-in draws in its bottom right corner.
package com.github.mikephil.charting.components;

/**
 * Description text of a chart; empty text draws nothing.
 */
public class Description extends ComponentBase {

    private String text = "";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
