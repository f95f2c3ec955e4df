/*
 * Holds two constant 21-element float arrays that match except at indices 6, 13 and 20.
 */
package theme;

public abstract class MotionConfigs {

    public static final float[] springConfig = new float[] {0.8f, 180.0f, 1.0f, 1.0f, 1.0f, 0.05f, 3.5f, 0.5f, 0.5f, -0.5f, 1.0f, 1.0f, 1.0f, 0.3f, 0.5f, 0.6f, -0.5f, 1.0f, 1.0f, 1.0f, 0.2f};
    public static final float[] compactSpringConfig = new float[] {0.8f, 180.0f, 1.0f, 1.0f, 1.0f, 0.05f, 1.7f, 0.5f, 0.5f, -0.5f, 1.0f, 1.0f, 1.0f, 0.4f, 0.5f, 0.6f, -0.5f, 1.0f, 1.0f, 1.0f, 0.25f};

}
