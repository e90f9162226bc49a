/*
 * A chart view for bar data. Its init adds a bar renderer, a bar x-axis renderer and a bar
 * highlighter after the base initialisation. calculateOffsets widens the x span for grouped bars,
 * using the data set count and the group space. The visible-range methods map the content edges
 * back to value space, then divide by the width of one group to get x indices.
 */
package app.core;

import android.content.Context;
import android.util.AttributeSet;

public class BarChart extends ChartView<BarChartData> implements ChartInterface {
    private boolean drawHighlightArrow = false;
    private boolean drawValueAboveBar = true;
    private boolean drawBarShadow = false;

    public BarChart(Context context) { super(context); }

    public BarChart(Context context, AttributeSet attributeSet) { super(context, attributeSet); }

    public BarChart(Context context, AttributeSet attributeSet, int i) { super(context, attributeSet, i);    }

    @Override
    protected void init() {
        super.init();
        renderer = new BarChartRenderer(this, animator, viewPortHandler);
        xAxisRenderer = new BarXAxisRenderer(viewPortHandler, xAxis, leftAxisTransformer, this);
        highlighter = new BarHighlighter(this);
        // Starts the x range half a unit below zero, because the first bar extends from its centre
        // minus 0.5.
        xChartMin = -0.5f;
    }

    @Override
    protected final void calculateOffsets() {
        super.calculateOffsets();

        // Data must be set before this runs. Example: base deltaX 4, 2 data sets, 5 x values and
        // group space 0.8 give (4 + 0.5) * 2 = 9, plus 5 * 0.8 = 13, and xChartMax = 13 - (-0.5) =
        // 13.5.
        this.deltaX += 0.5f;
        this.deltaX = ((float) ((BarChartData) this.data).getDataSetCount()) * this.deltaX;
        float groupSpace = ((BarChartData) this.data).getGroupSpace();
        this.deltaX += ((BarChartData) this.data).xValues.size() * groupSpace;
        this.xChartMax = this.deltaX - this.xChartMin;
    }

    @Override
    public Highlight getHighlightByTouchPoint(float f, float f2) {
        // Returns null until data is set, so callers must handle a missing highlight.
        if (this.dataNotSet || this.data == null) {
            return null;
        }
        return this.highlighter.getHighlight(f, f2);
    }

    public void setDrawHighlightArrow(boolean z) {
        this.drawHighlightArrow = z;
    }

    @Override
    public final boolean isDrawHighlightArrow() {
        return this.drawHighlightArrow;
    }

    public void setDrawValueAboveBar(boolean z) {
        this.drawValueAboveBar = z;
    }

    @Override
    public final boolean isDrawValueAboveBar() {
        return this.drawValueAboveBar;
    }

    public void setDrawBarShadow(boolean z) {
        this.drawBarShadow = z;
    }

    @Override
    public final boolean isDrawBarShadow() {
        return this.drawBarShadow;
    }

    @Override
    public final BarChartData getBarData() {
        return (BarChartData) this.data;
    }

    @Override
    public int getLowestVisibleX() {
        // div is the value-space width of one x index: 1 for a single data set, otherwise the set
        // count plus the group space, for example 3 + 0.8 = 3.8.
        float div = ((BarChartData) this.data).getDataSetCount();
        if (div <= 1.0f) {
            div = 1.0f;
        } else {
            div += ((BarChartData) this.data).getGroupSpace();
        }
        float[] newPoint = new float[] { viewPortHandler.contentRect.left, viewPortHandler.contentRect.bottom };
        // Converts the bottom-left content corner from pixels to values in place, overwriting
        // newPoint.
        getTransformer(YAxis.AxisDependency.LEFT).pixelsToValues(newPoint);
        if (newPoint[0] <= getXChartMin()) {
            return 0;
        }
        // The cast truncates: a left edge at 7.6 with div 3.8 gives 2 + 1 = 3.
        return (int) ((newPoint[0] / div) + 1.0f);
    }

    @Override
    public int getHighestVisibleX() {
        float div = ((BarChartData) this.data).getDataSetCount();
        if (div <= 1.0f) {
            div = 1.0f;
        } else {
            div += ((BarChartData) this.data).getGroupSpace();
        }
        float[] newPoint = new float[] { viewPortHandler.contentRect.right, viewPortHandler.contentRect.bottom };
        getTransformer(YAxis.AxisDependency.LEFT).pixelsToValues(newPoint);
        // A right edge past the data is clamped to the index at xChartMax.
        if (newPoint[0] >= getXChartMax()) {
            return (int) (getXChartMax() / div);
        }
        return (int) (newPoint[0] / div);
    }
}
