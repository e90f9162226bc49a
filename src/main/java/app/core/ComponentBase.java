package app.core;

/**
 * Base of the chart components: text size and offsets, in pixels.
 */
public abstract class ComponentBase {
    public float textSize;
    public float xOffset;
    public float yOffset;
}
