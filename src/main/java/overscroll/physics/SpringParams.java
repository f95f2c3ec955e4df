package overscroll.physics;

/**
 * Tuning for the spring step. sample is reused as scratch output on every step.
 */
public final class SpringParams {
    public float amplitude = -4.2f;
    public double decayFactor;
    public final SpringSample sample = new SpringSample();
    public float threshold;

    public SpringParams() {
        // Velocity decays as e^(amplitude t), the same law getFinalPosition projects with.
        this.decayFactor = 1.0 - Math.exp(amplitude);
    }
}
