/*
 * Turns a Spectrum into bar chart data. Each bin becomes one BarEntry, placed at the bin's energy
 * and as tall as its count, and all entries go into a single data set whose label and colour come
 * from the activity's resources. The chart is then redrawn.
 */
package it.vellevel.gammaedu;

import android.app.Activity;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a spectrum on a bar chart: the counts of each bin against its energy in keV.
 */
public class Histogram {
    private final Activity activity;
    private final BarChart chart;

    public Histogram(Activity activity, BarChart chart) {
        this.activity = activity;
        this.chart = chart;
    }

    public void setSpectrum(Spectrum spectrum) {
        int[] bins = spectrum.getBins();
        List<BarEntry> entries = new ArrayList<>(bins.length);
        for (int i = 0; i < bins.length; i++) {
            // The x value is binToEnergy(i), not i, so bars sit on the spectrum's energy scale and
            // their spacing follows it.
            entries.add(new BarEntry((float) spectrum.binToEnergy(i), bins[i]));
        }
        BarDataSet dataSet = new BarDataSet(entries, activity.getString(R.string.counts));
        dataSet.setColor(ContextCompat.getColor(activity, R.color.spectrum));
        chart.setData(new BarData(dataSet));
        // setData alone does not redraw; invalidate makes the chart draw the new data.
        chart.invalidate();
    }
}
