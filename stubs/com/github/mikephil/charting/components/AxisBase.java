// Stand-in for MPAndroidChart's AxisBase: keeps the axis settings.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * Settings shared by the x and y axes.
 */
public abstract class AxisBase {

    /**
     * Only stored here; unlike MPAndroidChart, nothing draws an axis from them.
     */
    private boolean enabled = true;
    private boolean drawGridLines = true;
    private float granularity = 1f;
    private Float axisMinimum;
    private IAxisValueFormatter valueFormatter;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }
}
