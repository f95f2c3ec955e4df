/*
 * Runs one deferred callback on the owner, chosen by mode: 0 calls listener.a(), 1 calls
 * listener.f(), and any other value calls activity.q(). With no listener set, modes 0 and 1 do
 * nothing. handleAnimEvent posts modes 1 and 2, and AnimTransitionListener posts mode 0.
 */
package floating;

public final class CallbackRunnable implements Runnable {
    public final int mode;
    public final FloatingActivityLayout owner;


    public CallbackRunnable(FloatingActivityLayout floatingActivityLayout, int mode) {
        this.mode = mode;
        this.owner = floatingActivityLayout;
    }

    @Override
    public void run() {
        switch (mode) {

            default:
                this.owner.activity.q();
                return;
            case 0:
                if (this.owner.listener != null) {
                    this.owner.listener.a();
                    return;
                }
                return;
            case 1:
                if (this.owner.listener != null) {
                    this.owner.listener.f();
                    return;
                }
                return;
        }
    }
}
