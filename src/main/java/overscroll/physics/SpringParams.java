package overscroll.physics;

/**
 * Tuning for the spring step. sample is reused as scratch output on every step.
 */
public final class SpringParams {
    public float amplitude = -4.2f;
    public double decayFactor;
    public final SpringSample sample = new SpringSample();
    public float threshold;
}
