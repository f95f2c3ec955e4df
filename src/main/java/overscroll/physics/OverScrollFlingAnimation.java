/*
 * Advances a fling through a FlingModel each frame, optionally retargeting within a frame, and
 * finishes once the velocity is below the model's threshold and the value is near its target.
 */
package overscroll.physics;

public final class OverScrollFlingAnimation extends OverScrollAnimation {
    public FlingModel flingModel = new FlingModel();
    public float pendingTarget = Float.MAX_VALUE;

    @Override
    public final boolean step(long j) {
        // A pending target (MAX_VALUE means none) splits the step: the first half runs toward the
        // old target and the second toward the new one, each j/2 ns, so an odd j loses 1 ns.
        if (pendingTarget != Float.MAX_VALUE) {
            float f = this.velocity;
            SpringSample spring = this.flingModel.advance(this.value, f, j / 2);
            FlingModel flingModel = this.flingModel;
            flingModel.target = this.pendingTarget;
            this.pendingTarget = Float.MAX_VALUE;
            SpringSample spring2 = flingModel.advance(spring.position, spring.velocity, j / 2);
            this.value = spring2.position;
            this.velocity = spring2.velocity;
        } else {
            SpringSample spring3 = this.flingModel.advance(this.value, this.velocity, j);
            this.value = spring3.position;
            this.velocity = spring3.velocity;
        }
        float f2 = this.value;
        float f3 = this.minValue;
        if (f2 < f3) {
            f2 = f3;
        }
        this.value = f2;
        float f4 = this.maxValue;
        if (f2 >= f4) {
            f2 = f4;
        }
        this.value = f2;
        float f5 = this.velocity;
        FlingModel flingModel2 = this.flingModel;

        // On finishing, the value snaps to the target and the velocity to 0, so update publishes
        // the exact target before stopping.
        if (Math.abs(f5) < flingModel2.velocityThreshold) {
            if (Math.abs(f2 - ((float) flingModel2.target)) < flingModel2.valueThreshold) {
                this.value = (float) this.flingModel.target;
                this.velocity = 0.0f;
                return true;
            }
        }
        return false;
    }

    public OverScrollFlingAnimation(PreloadSession preloadSession) {
        super(preloadSession);
    }
}
