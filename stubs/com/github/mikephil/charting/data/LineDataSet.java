// Stand-in for MPAndroidChart's LineDataSet: a line series with its circle settings.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * One line of a line chart.
 */
public class LineDataSet extends DataSet<Entry> {

    private int circleColor;
    private int circleHoleColor;
    private float circleHoleRadius = 2f;

    public LineDataSet(List<Entry> values, String label) {
        super(values, label);
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public void setCircleColorHole(int color) {
        circleHoleColor = color;
    }

    public void setCircleHoleRadius(float radius) {
        circleHoleRadius = radius;
    }
}
