// Stand-in for MPAndroidChart's BarDataSet: a series of stacked bars with a label per stack slot.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * The bars of a bar chart.
 */
public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {

    private String[] stackLabels = new String[0];

    public BarDataSet(List<BarEntry> values, String label) {
        super(values, label);
    }

    public void setStackLabels(String[] labels) {
        stackLabels = labels;
    }
}
