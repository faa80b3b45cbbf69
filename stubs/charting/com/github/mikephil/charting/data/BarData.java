/*
 * Stand-in for MPAndroidChart's BarData, which no registry reachable here serves: the data sets
 * that a BarChart draws.
 */
package com.github.mikephil.charting.data;

public class BarData {
    private final BarDataSet[] dataSets;

    public BarData(BarDataSet... dataSets) {
        this.dataSets = dataSets;
    }

    public BarDataSet getDataSetByIndex(int index) {
        return dataSets[index];
    }
}
