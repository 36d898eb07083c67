// Stand-in for MPAndroidChart's Legend: keeps its settings.
package com.github.mikephil.charting.components;

/**
 * The legend of a chart.
 */
public class Legend {

    private boolean wordWrapEnabled;

    public void setWordWrapEnabled(boolean enabled) {
        wordWrapEnabled = enabled;
    }
}
