// Stand-in for miuix.smooth.e_2 (MIUI UI library, not served): the description of a smooth-cornered (continuous
// curvature) rectangle: a and b its width and height, c the smoothness, d/e/f/g its four corners
// (top-left, top-right, bottom-right, bottom-left).
package miuix.smooth;

public class e_2 {
    public float a;
    public float b;
    public double c;
    public d_2 d;
    public d_2 e;
    public d_2 f;
    public d_2 g;
}
