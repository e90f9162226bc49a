// Stand-in for the chart library's y axis: only the side an axis is on, by which a chart gives its transformer.
package app.core;

public class YAxis {
    public enum AxisDependency {
        LEFT
    }
}
