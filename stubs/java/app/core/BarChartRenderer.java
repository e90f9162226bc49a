// Stand-in for the chart library's bar renderer: each data set's bars, from a BarBuffer, in its colour,
// with each value that is not zero over (or at the top inside) its bar.
package app.core;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.List;

/**
 * Draws each data set's bars, and in the same pass writes each non-zero value as a whole number.
 * The chart library instead draws values in a separate drawValues step and can draw bar shadows;
 * this stub never draws shadows.
 */
public class BarChartRenderer {
    private final ChartInterface chart;
    private final ChartAnimator animator;
    private final ViewPortHandler viewPortHandler;
    private final Paint barPaint = new Paint();

    public BarChartRenderer(ChartInterface chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        this.chart = chart;
        this.animator = animator;
        this.viewPortHandler = viewPortHandler;
    }

    public void drawData(Canvas canvas) {
        BarChartData data = chart.getBarData();
        ChartTransformer transformer = chart.getTransformer(YAxis.AxisDependency.LEFT);
        float textSize = viewPortHandler.contentRect.top / 1.5f;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            List<BarChartEntry> entries = data.dataSets.get(i);
            BarBuffer buffer = new BarBuffer(entries.size() * 4, data.getGroupSpace(), data.getDataSetCount(), false);
            buffer.setPhases(animator.phaseX, animator.phaseY);
            buffer.setDataSetIndex(i);
            // the space between two bars of a group, in bar widths
            buffer.setGroupSpace(0.15f);
            buffer.feed(entries);
            float[] bars = buffer.buffer;
            transformer.pointValuesToPixel(bars);
            for (int j = 0; j < entries.size(); j++) {
                barPaint.setColor(data.colors.get(i));
                canvas.drawRect(bars[j * 4], bars[j * 4 + 1], bars[j * 4 + 2], bars[j * 4 + 3], barPaint);
                float value = entries.get(j).getValue();
                if (value != 0f) {
                    barPaint.setColor(chart.isDrawValueAboveBar() ? Color.DKGRAY : Color.WHITE);
                    barPaint.setTextSize(textSize);
                    barPaint.setTextAlign(Paint.Align.CENTER);
                    float top = Math.min(bars[j * 4 + 1], bars[j * 4 + 3]);
                    canvas.drawText(String.valueOf((int) value), (bars[j * 4] + bars[j * 4 + 2]) / 2f,
                            chart.isDrawValueAboveBar() ? top - textSize / 4f : top + textSize, barPaint);
                }
            }
        }
    }
}
