// Stand-in for the chart library's transformer (its name there is taken here by the app's cipher
// interface Transformer): maps chart values to pixels of the content area and back.
package app.core;

public class ChartTransformer {
    private final ViewPortHandler viewPortHandler;
    private float xMin;
    private float yMin;
    private float scaleX = 1f;
    private float scaleY = 1f;

    public ChartTransformer(ViewPortHandler viewPortHandler) {
        this.viewPortHandler = viewPortHandler;
    }

    /** x from xMin over deltaX spans the content's width, y from yMin over deltaY its height upwards. */
    public void prepareMatrix(float xMin, float deltaX, float yMin, float deltaY) {
        this.xMin = xMin;
        this.yMin = yMin;
        scaleX = viewPortHandler.contentRect.width() / deltaX;
        scaleY = viewPortHandler.contentRect.height() / deltaY;
    }

    /** Points as x, y pairs. */
    public void pointValuesToPixel(float[] points) {
        for (int i = 0; i + 1 < points.length; i += 2) {
            points[i] = viewPortHandler.contentRect.left + (points[i] - xMin) * scaleX;
            points[i + 1] = viewPortHandler.contentRect.bottom - (points[i + 1] - yMin) * scaleY;
        }
    }

    public void pixelsToValues(float[] pixels) {
        for (int i = 0; i + 1 < pixels.length; i += 2) {
            pixels[i] = xMin + (pixels[i] - viewPortHandler.contentRect.left) / scaleX;
            pixels[i + 1] = yMin + (viewPortHandler.contentRect.bottom - pixels[i + 1]) / scaleY;
        }
    }
}
