/*
 * Holds the shared drawing settings of a chart axis: line and grid colours and widths, what to
 * draw, an optional dash effect and a list of entries.
 */
package app.core;

import android.graphics.DashPathEffect;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {
    public float axisLineWidth = 1.0f;
    public int axisColor = -7829368;
    public int gridColor = -7829368;
    public float gridLineWidth = 1.0f;
    public boolean drawGridLines = true;
    public boolean drawAxisLine = true;
    public boolean drawLabels = true;
    private boolean dashEnabled = false;
    private DashPathEffect dashPathEffect = null;
    public List<Tracker> entries;

    public AxisBase() {
        super();
        entries = new ArrayList<>();
        // These sizes are given in dp and converted to pixels, so they scale with screen density.
        textSize = ViewUtils.convertDpToPixel(10.0f);
        xOffset = ViewUtils.convertDpToPixel(5.0f);
        yOffset = ViewUtils.convertDpToPixel(5.0f);
    }
}
