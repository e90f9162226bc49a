// Stand-in for the chart library's viewport handler: the content area of the chart, inside the label space.
package app.core;

import android.graphics.RectF;

public class ViewPortHandler {
    public final RectF contentRect = new RectF();
}
