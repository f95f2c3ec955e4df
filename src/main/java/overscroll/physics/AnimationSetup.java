package overscroll.physics;

import android.os.Looper;
import android.view.Choreographer;

/**
 * The frame source of the over-scroll animations: the main looper's Choreographer. frameDuration
 * forces a fixed step (0 uses the real frame time); relaxedLimit lets a fixed step exceed one frame.
 */
public final class AnimationSetup {
    public final Looper handler = Looper.getMainLooper();
    public final Choreographer choreographer = Choreographer.getInstance();
    public final OverScrollFrameCallback frameCallback;
    public final Choreographer.VsyncCallback vsyncCallback = data -> { };
    public final Bridge bridge;
    public long frameDuration;
    public boolean relaxedLimit;

    public AnimationSetup(OverScrollManager owner) {
        this.bridge = new Bridge(owner);
        this.frameCallback = new OverScrollFrameCallback(this);
    }

    /** Links the frame callback back to the manager that owns the animations. */
    public static final class Bridge {
        public final Object owner;

        Bridge(Object owner) {
            this.owner = owner;
        }
    }
}
