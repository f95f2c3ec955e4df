// Stand-in for miuix.graphics.MiuiBlendMode (MIUI UI library, not served): the blend modes of the MIUI renderer.
package miuix.graphics;

public enum MiuiBlendMode {
    CLEAR, SRC, DST, SRC_OVER, DST_OVER, SRC_IN, DST_IN, SRC_OUT, DST_OUT, SRC_ATOP, DST_ATOP, XOR,
    DARKEN, LIGHTEN, MODULATE, SCREEN, PLUS, OVERLAY
}
