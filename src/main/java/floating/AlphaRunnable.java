/*
 * Puts a saved alpha back on the owner's round layout when run; createContainer posts it 90 ms
 * after setting that alpha to 0.
 */
package floating;

public final class AlphaRunnable implements Runnable {
    public final float alpha;
    public final FloatingActivityLayout owner;

    public AlphaRunnable(FloatingActivityLayout floatingActivityLayout, float alpha) {
        this.owner = floatingActivityLayout;
        this.alpha = alpha;
    }

    @Override
    public void run() {
        this.owner.roundLayout.setAlpha(this.alpha);
    }
}
