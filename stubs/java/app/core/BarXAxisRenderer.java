// Stand-in for the chart library's bar x-axis renderer: the labels of the visible groups under the content
// area, each at the middle of its group, as many skipped between two as keeps them apart.
package app.core;

import android.graphics.Canvas;

public class BarXAxisRenderer {
    private final ViewPortHandler viewPortHandler;
    private final XAxis xAxis;
    private final ChartTransformer transformer;
    private final ChartInterface chart;

    public BarXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, ChartTransformer transformer, ChartInterface chart) {
        this.viewPortHandler = viewPortHandler;
        this.xAxis = xAxis;
        this.transformer = transformer;
        this.chart = chart;
    }

    public void renderAxisLabels(Canvas canvas) {
        BarChartData data = chart.getBarData();
        float widest = 0f;
        for (String label : data.xValues) {
            widest = Math.max(widest, xAxis.labelPaint.measureText(label));
        }
        float groupWidth = viewPortHandler.contentRect.width() / Math.max(1, data.xValues.size());
        xAxis.labelModulus = Math.max(1, (int) Math.ceil(widest * 1.5f / groupWidth));
        int step = data.getDataSetCount();
        float groupSpace = data.getGroupSpace();
        float[] position = new float[2];
        int last = Math.min(chart.getHighestVisibleX(), data.xValues.size() - 1);
        for (int i = chart.getLowestVisibleX(); i <= last; i += xAxis.labelModulus) {
            position[0] = i * step + i * groupSpace + groupSpace / 2f + (step - 1) / 2f;
            position[1] = 0f;
            transformer.pointValuesToPixel(position);
            canvas.drawText(data.xValues.get(i), position[0],
                    viewPortHandler.contentRect.bottom + xAxis.labelPaint.getTextSize() * 1.2f, xAxis.labelPaint);
        }
    }
}
