// Stand-in for miuix.smooth.SmoothRectShape (MIUI UI library, not served): the description of a smooth-cornered (continuous
// curvature) rectangle: its width and height, the smoothness, and its four corners.
package miuix.smooth;

public class SmoothRectShape {
    public float width;
    public float height;
    public double smoothness;
    public SmoothCorner topLeft;
    public SmoothCorner topRight;
    public SmoothCorner bottomRight;
    public SmoothCorner bottomLeft;
}
