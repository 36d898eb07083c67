// Stand-in for MPAndroidChart's YAxis: keeps its settings.
package com.github.mikephil.charting.components;

/**
 * A y axis (left or right) of a chart.
 */
public class YAxis extends AxisBase {
}
