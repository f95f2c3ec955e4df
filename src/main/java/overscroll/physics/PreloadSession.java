/*
 * Holds the latest animated value, which OverScrollAnimation.applyValue overwrites on every call.
 */
package overscroll.physics;

public final class PreloadSession {
    public float value;
}
