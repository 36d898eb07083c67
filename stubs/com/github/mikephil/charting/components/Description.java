// Stand-in for MPAndroidChart's Description: the chart's description label (the app sets none).
package com.github.mikephil.charting.components;

/**
 * The description label of a chart.
 */
public class Description {
}
