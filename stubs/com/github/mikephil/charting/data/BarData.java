// Stand-in for MPAndroidChart's BarData: the bar data sets of a chart and their bar width.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * The bar data sets of a chart.
 */
public class BarData extends ChartData<IBarDataSet> {

    private float barWidth = 0.85f;

    public BarData(List<IBarDataSet> dataSets) {
        super(dataSets);
    }

    /** The width of each bar, in x units. */
    public void setBarWidth(float width) {
        barWidth = width;
    }
}
