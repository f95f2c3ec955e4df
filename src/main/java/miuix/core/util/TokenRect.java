/*
 * Plain holder for a kind code and four edge coordinates read from a token.
 */
package miuix.core.util;

public final class TokenRect {
    public int kind;
    public float left;
    public float top;
    public float right;
    public float bottom;
}
