// Stand-in for the chart library's bar highlighter: the bar under a point of the chart, or null.
package app.core;

/**
 * Maps a pixel to a group and a data set by dividing by the group width plus the group space;
 * gives null outside the groups.
 */
public class BarHighlighter {
    private final ChartInterface chart;

    public BarHighlighter(ChartInterface chart) {
        this.chart = chart;
    }

    public Highlight getHighlight(float x, float y) {
        float[] point = new float[] { x, y };
        chart.getTransformer(YAxis.AxisDependency.LEFT).pixelsToValues(point);
        BarChartData data = chart.getBarData();
        float groupSpace = data.getGroupSpace();
        float position = point[0] + 0.5f - groupSpace / 2f;
        int xIndex = (int) Math.floor(position / (data.getDataSetCount() + groupSpace));
        int dataSetIndex = (int) Math.floor(position - xIndex * (data.getDataSetCount() + groupSpace));
        if (xIndex < 0 || xIndex >= data.xValues.size() || dataSetIndex >= data.getDataSetCount()) {
            return null;
        }
        return new Highlight(xIndex, dataSetIndex);
    }
}
