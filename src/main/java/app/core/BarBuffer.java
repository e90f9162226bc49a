/*
 * Turns a list of bar entries into rectangles in chart value space, four floats each (left, top,
 * right, bottom), written from the start of the inherited buffer on every feed. Group space, data
 * set index and inversion are set through the setters before feed. phaseX limits how many entries
 * are written and phaseY scales the bar extent.
 */
package app.core;

import java.util.List;

public class BarBuffer extends Buffer<BarChartEntry> {
    protected float groupSpace = 0.0f;
    protected float barWidth = 0.0f;
    protected int dataSetIndex = 0;
    protected int dataSetCount = 1;
    private boolean stacked = false;
    protected boolean inverted = false;

    /**
     * The size must be at least four times the number of entries fed, since each bar takes four
     * slots.
     */
    public BarBuffer(int size, float f, int i, boolean z) {
        super(size);
        barWidth = f;
        dataSetCount = i;
        stacked = z;
    }

    public final void setGroupSpace(float groupSpace) {
        this.groupSpace = groupSpace;
    }

    public final void setDataSetIndex(int dataSetIndex) {
        this.dataSetIndex = dataSetIndex;
    }

    public final void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    /**
     * Advances the shared write cursor by four; only the reset at the end of feed rewinds it.
     */
    protected final void addBar(float left, float top, float right, float bottom) {
        buffer[index++] = left;
        buffer[index++] = top;
        buffer[index++] = right;
        buffer[index++] = bottom;
    }

    public void feed(List<BarChartEntry> list) {
        float size = ((float) list.size()) * phaseX;
        int i = dataSetCount - 1;
        float f = groupSpace / 2.0f;
        float barWidthHalf = barWidth / 2.0f;
        // The bound is a float: with 5 entries and phaseX 0.5 it is 2.5, so entries 0, 1 and 2 are
        // written.
        for (int j = 0; j < size; j++) {
            BarChartEntry anyEntry = list.get(j);
            // Each x index owns dataSetCount units plus one barWidth. Example: xIndex 2,
            // dataSetCount 3, dataSetIndex 1, barWidth 0.2 gives 2 + 4 + 1 + 0.4 + 0.1 = 7.5, and
            // with groupSpace 0.2 the bar spans 7.1 to 7.9.
            float x = ((float) anyEntry.xIndex) + ((float) (anyEntry.xIndex * i)) + ((float) dataSetIndex) + (barWidth * ((float) anyEntry.xIndex)) + barWidthHalf;
            float val = anyEntry.getValue();
            float left = (x - 0.5f) + f;
            float right = ((x + 0.5f) - f);
            float vals2;
            float vals;
            // One side takes the value and the other takes zero, so the bar always spans from zero
            // to the value; inversion only swaps which side is top.
            if (inverted) {
                vals2 = val >= 0.0f ? val : 0.0f;
                vals = val <= 0.0f ? val : 0.0f;
            } else {
                vals2 = val <= 0.0f ? val : 0.0f;
                vals = val >= 0.0f ? val : 0.0f;
            }
            // Only the side holding the value is scaled, so an animated phaseY grows the bar out
            // from zero.
            if (vals > 0.0f) {
                vals *= phaseY;
            } else {
                vals2 *= phaseY;
            }
            addBar(left, vals, right, vals2);
        }
        reset();
    }
}
