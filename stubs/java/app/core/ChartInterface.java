// Stand-in for the chart library's bar data provider: what its renderers and highlighter ask of a bar chart.
package app.core;

public interface ChartInterface {
    BarChartData getBarData();

    boolean isDrawHighlightArrow();

    boolean isDrawValueAboveBar();

    boolean isDrawBarShadow();

    int getLowestVisibleX();

    int getHighestVisibleX();

    ChartTransformer getTransformer(YAxis.AxisDependency axis);
}
