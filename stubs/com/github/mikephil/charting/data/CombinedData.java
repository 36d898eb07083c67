// Stand-in for MPAndroidChart's CombinedData: bar data and line data shown in one chart.
package com.github.mikephil.charting.data;

/**
 * The bar part and the line part of a combined chart.
 */
public class CombinedData {

    private BarData barData;
    private LineData lineData;

    public void setData(BarData data) {
        barData = data;
    }

    public void setData(LineData data) {
        lineData = data;
    }

    public BarData getBarData() {
        return barData;
    }

    public LineData getLineData() {
        return lineData;
    }
}
