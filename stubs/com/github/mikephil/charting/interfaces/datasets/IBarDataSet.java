// Stand-in for MPAndroidChart's IBarDataSet: the read side of a bar data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet {

    String getLabel();

    int getEntryCount();

    BarEntry getEntryForIndex(int index);
}
