/*
 * Calls animateToState again on the UI thread with the saved arguments; the show field is passed
 * as its dismiss flag.
 */
package floating;

public final class ShowHideRunnable implements Runnable {
    public final FloatingActivityLayout owner;
    public final boolean show;
    public final int targetState;

    public ShowHideRunnable(FloatingActivityLayout floatingActivityLayout, boolean show, int targetState) {
        this.owner = floatingActivityLayout;
        this.show = show;
        this.targetState = targetState;
    }

    @Override
    public void run() {
        this.owner.animateToState(this.targetState, this.show);
    }
}
