// Stand-in for MPAndroidChart's DataSet: a labelled list of entries with its colours.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * The entries of one series, its label and colours.
 */
public abstract class DataSet<T extends Entry> {

    private final List<T> values;
    private String label;
    private int[] colors = new int[0];

    public DataSet(List<T> values, String label) {
        this.values = values;
        this.label = label;
    }

    public int getEntryCount() {
        return values.size();
    }

    public T getEntryForIndex(int index) {
        return values.get(index);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /** Uses one colour for the whole series. */
    public void setColor(int color) {
        colors = new int[]{color};
    }

    public void setColors(int... colors) {
        this.colors = colors;
    }
}
