/*
 * Base for buffers that collect chart geometry as floats in a fixed-size array. index is the write
 * cursor that subclasses advance and reset rewinds, and the two phases are animation factors set
 * together.
 */
package app.core;

public abstract class Buffer<T> {
    protected int index = 0;
    protected float phaseX = 1.0f;
    protected float phaseY = 1.0f;
    private int bufferSize = 0;
    private int bufferOffset = 0;
    public final float[] buffer;

    public Buffer(int size) {
        index = 0;
        buffer = new float[size];
    }

    public final void reset() {
        index = 0;
    }

    public final void setPhases(float f, float f2) {
        phaseX = f;
        phaseY = f2;
    }
}
