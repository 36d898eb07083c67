// Stand-in for MPAndroidChart's CombinedChart: keeps its CombinedData and draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.CombinedData;

/**
 * A combined chart view, also inflatable from layout XML.
 */
public class CombinedChart extends Chart<CombinedData> {

    public CombinedChart(Context context) {
        super(context);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
