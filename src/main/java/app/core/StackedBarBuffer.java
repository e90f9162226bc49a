/*
 * A BarBuffer whose feed computes the same bar positions and value extents but writes them in a
 * different slot order. The value extents go to the left and right slots and the position bounds
 * to the top and bottom slots.
 */
package app.core;

import java.util.List;

public final class StackedBarBuffer extends BarBuffer {
    public StackedBarBuffer(int i, float f, int i2, boolean z) { super(i, f, i2, z);    }

    @Override
    public final void feed(List<BarChartEntry> list) {
        float average = ((float) list.size()) * this.phaseX;
        int dataSetIndex2 = this.dataSetCount - 1;
        float f = this.groupSpace / 2.0f;
        float barWidthHalf = this.barWidth / 2.0f;
        for (int i = 0; i < average; i++) {
            BarChartEntry anyEntry = list.get(i);
            float x = ((float) anyEntry.xIndex) + ((float) (anyEntry.xIndex * dataSetIndex2)) + ((float) this.dataSetIndex) + (this.barWidth * ((float) anyEntry.xIndex)) + barWidthHalf;
            float val = anyEntry.getValue();
            float f2 = (x - 0.5f) + f;
            float f3 = ((x + 0.5f) - f);
            float vals2;
            float vals;
            if (this.inverted) {
                vals2 = val >= 0.0f ? val : 0.0f;
                vals = val <= 0.0f ? val : 0.0f;
            } else {
                vals2 = val <= 0.0f ? val : 0.0f;
                vals = val >= 0.0f ? val : 0.0f;
            }
            if (vals > 0.0f) {
                vals *= this.phaseY;
            } else {
                vals2 *= this.phaseY;
            }
            // Writes value bottom, position right, value top, position left: xIndex 0 in a single
            // set with barWidth 0, no group space and value 3 writes 0, 0.5, 3, -0.5.
            addBar(vals2, f3, vals, f2);
        }
        reset();
    }
}
