package app.shadow;

/**
 * One shadow: offsets, blur radius and spread in dp, the native shadow mode, and the colours for
 * dark and light themes.
 */
public class ShadowConfig {
    public float offsetX;
    public float offsetY;
    public float radius;
    public float spread;
    public int mode;
    public int darkColor;
    public int lightColor;
}
