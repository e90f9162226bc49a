// Stand-in for the chart library's animator: the phases at which bars are drawn; it does not animate,
// so the bars are drawn whole.
package app.core;

public class ChartAnimator {
    public float phaseX = 1f;
    public float phaseY = 1f;
}
