// Stand-in for MPAndroidChart's XAxis: keeps its settings and label position.
package com.github.mikephil.charting.components;

/**
 * The x axis of a chart.
 */
public class XAxis extends AxisBase {

    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
