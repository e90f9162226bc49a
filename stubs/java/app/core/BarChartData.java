// Stand-in for the chart library's bar data: the x labels, and per data set its entries and colour.
package app.core;

import java.util.ArrayList;
import java.util.List;

public class BarChartData {
    public final List<String> xValues;
    public final List<List<BarChartEntry>> dataSets = new ArrayList<>();
    public final List<Integer> colors = new ArrayList<>();
    float yMin;
    float yMax;

    public BarChartData(List<String> xValues) {
        this.xValues = xValues;
    }

    public void addDataSet(List<BarChartEntry> entries, int color) {
        dataSets.add(entries);
        colors.add(color);
        for (BarChartEntry entry : entries) {
            yMin = Math.min(yMin, entry.getValue());
            yMax = Math.max(yMax, entry.getValue());
        }
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    /** The space between two groups of bars, in bar widths; a single data set has none. */
    public float getGroupSpace() {
        return dataSets.size() <= 1 ? 0f : 0.8f;
    }
}
