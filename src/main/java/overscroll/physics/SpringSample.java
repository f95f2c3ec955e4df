package overscroll.physics;

/** One computed step of a moving value: its position and velocity. */
public final class SpringSample {
    public float position;
    public float velocity;
}
