// Stand-in for MPAndroidChart's BarEntry: one stacked bar; its y is the sum of the stack.
package com.github.mikephil.charting.data;

/**
 * One stacked bar at x, with one value per stack slot.
 */
public class BarEntry extends Entry {

    private final float[] yVals;

    public BarEntry(float x, float[] yVals) {
        super(x, sum(yVals));
        this.yVals = yVals;
    }

    public float[] getYVals() {
        return yVals;
    }

    private static float sum(float[] vals) {
        float sum = 0f;
        for (float v : vals) {
            sum += v;
        }
        return sum;
    }
}
