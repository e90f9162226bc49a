package app.core;

/**
 * One bar of the bar chart: its value at an x-index.
 */
public class BarChartEntry extends UpstreamEvent.Entry {
    public BarChartEntry(float value, int xIndex) {
        super(value, xIndex);
    }
}
