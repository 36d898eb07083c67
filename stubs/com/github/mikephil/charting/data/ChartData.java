// Stand-in for MPAndroidChart's ChartData: the data sets a chart shows.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The data sets of one chart and whether their values are written on it.
 */
public abstract class ChartData<T> {

    private final List<T> dataSets;
    private boolean drawValues = true;

    public ChartData(List<T> dataSets) {
        this.dataSets = new ArrayList<>(dataSets);
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public void addDataSet(T dataSet) {
        dataSets.add(dataSet);
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }
}
