// Stand-in for the chart library's x axis: the paint of its labels and how many groups lie between two labels.
package app.core;

import android.graphics.Color;
import android.graphics.Paint;

public class XAxis {
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int labelModulus = 1;

    public XAxis(float textSize) {
        labelPaint.setTextSize(textSize);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setColor(Color.DKGRAY);
    }
}
