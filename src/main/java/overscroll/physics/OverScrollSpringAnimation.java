/*
 * Coasts a value with exponentially decaying velocity and writes the integer result into an
 * OverScrollAxis offset when it finishes.
 */
package overscroll.physics;

import overscroll.OverScrollAxis;

public final class OverScrollSpringAnimation extends OverScrollAnimation {
    public final SpringParams springConfig = new SpringParams();
    public final OverScrollAxis target;

    public OverScrollSpringAnimation(PreloadSession preloadSession, OverScrollAxis overScrollAxis) {
        super(preloadSession);
        // With scale 1 from the base constructor this threshold is 0.75 × 62.5 = 46.875.
        this.springConfig.threshold = (super.scale * 0.75f) * 62.5f;
        this.target = overScrollAxis;
    }

    @Override
    public final void setMaxValue(float val) {
        this.maxValue = val;
    }

    @Override
    public final void setMinValue(float val) {
        this.minValue = val;
    }

    @Override
    public final void setVelocity(float val) {
        this.velocity = val;
    }

    @Override
    public final boolean step(long j) {
        float f = this.value;
        float f2 = this.velocity;
        SpringParams springParams = this.springConfig;
        double seconds = j / 1.0E9d;
        // The velocity is multiplied by e^(amplitude·t), since 1 − decayFactor equals e^amplitude,
        // and the position then moves by the new velocity times t. Example: a 16,666,666 ns step
        // gives a factor of e^-0.07 ≈ 0.932, so 1000 becomes about 932 and the position advances
        // about 15.5.
        float pow = (float) (f2 * Math.pow(1.0 - springParams.decayFactor, seconds));
        SpringSample springSample = springParams.sample;
        springSample.velocity = pow;
        springSample.position = (float) (pow * seconds + f);
        if (Math.abs(pow) < springParams.threshold) {
            springSample.velocity = 0.0f;
        }
        float position = springSample.position;
        this.value = position;
        float f3 = springSample.velocity;
        this.velocity = f3;
        float f4 = this.minValue;
        if (position < f4) {
            this.value = f4;
            this.target.offset = (int) this.target.origin + (int) this.value;
            this.target.settled = false;
            return true;
        }
        float f5 = this.maxValue;
        if (position > f5) {
            this.value = f5;
            this.target.offset = (int) this.target.origin + (int) this.value;
            this.target.settled = false;
            return true;
        }
        // Reached only inside the bounds, this finishes when the position sits exactly on a bound
        // or the speed is below threshold, and otherwise keeps running.
        if (!(position >= f5) && !(position <= f4) && !(Math.abs(f3) < springParams.threshold)) {
            return false;
        }
        int i = (int) this.value;
        OverScrollAxis overScrollAxis = this.target;
        overScrollAxis.offset = (int) overScrollAxis.origin + i;
        overScrollAxis.settled = false;
        return true;
    }

    /**
     * Projects where the coast ends: the distance covered while speed decays from its current
     * value down to threshold is (velocity − sign·threshold)/−amplitude. Example: value 0,
     * velocity 420 and threshold 46.875 give 100 − 11.16 ≈ 88.84.
     */
    public final float getFinalPosition() {
        float signum = Math.signum(this.velocity);
        float f = this.value;
        float f2 = this.velocity;
        SpringParams springParams = this.springConfig;
        float f3 = springParams.amplitude;
        return ((signum * springParams.threshold) / f3) + (f - (f2 / f3));
    }
}
