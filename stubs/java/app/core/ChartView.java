// Stand-in for the chart library's bar/line chart base view (MPAndroidChart, an AAR not on Maven Central;
// BarChart names its classes under its own names): keeps the data, the axis ranges and the parts that
// the subclass makes in init(), and draws the bars and the x labels into the content area.
package app.core;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public abstract class ChartView<T extends BarChartData> extends View {
    protected T data;
    protected boolean dataNotSet = true;
    protected ChartAnimator animator;
    protected ViewPortHandler viewPortHandler;
    protected XAxis xAxis;
    protected ChartTransformer leftAxisTransformer;
    protected BarChartRenderer renderer;
    protected BarXAxisRenderer xAxisRenderer;
    protected BarHighlighter highlighter;
    protected float xChartMin;
    protected float xChartMax;
    protected float deltaX;
    private float yMin;
    private float yMax;

    public ChartView(Context context) { super(context); init(); }

    public ChartView(Context context, AttributeSet attributeSet) { super(context, attributeSet); init(); }

    public ChartView(Context context, AttributeSet attributeSet, int i) { super(context, attributeSet, i); init(); }

    protected void init() {
        animator = new ChartAnimator();
        viewPortHandler = new ViewPortHandler();
        xAxis = new XAxis(12f * getResources().getDisplayMetrics().density);
        leftAxisTransformer = new ChartTransformer(viewPortHandler);
    }

    public void setData(T data) {
        this.data = data;
        dataNotSet = false;
        calculateOffsets();
        invalidate();
    }

    /** The x range from the labels, the y range from zero and the values. */
    protected void calculateOffsets() {
        xChartMax = data.xValues.size() - 1;
        deltaX = Math.abs(xChartMax - xChartMin);
        yMin = Math.min(0f, data.yMin);
        yMax = Math.max(data.yMax, yMin + 1f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float line = xAxis.labelPaint.getTextSize() * 1.5f;
        viewPortHandler.contentRect.set(line, line, w - line, h - line);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (dataNotSet) {
            return;
        }
        leftAxisTransformer.prepareMatrix(xChartMin, deltaX, yMin, yMax - yMin);
        renderer.drawData(canvas);
        xAxisRenderer.renderAxisLabels(canvas);
    }

    public ChartTransformer getTransformer(YAxis.AxisDependency axis) {
        return leftAxisTransformer;
    }

    public float getXChartMin() {
        return xChartMin;
    }

    public float getXChartMax() {
        return xChartMax;
    }

    public abstract Highlight getHighlightByTouchPoint(float x, float y);
}
