package overscroll;

/**
 * Gives an OverScrollSpring's animation a listener object that points back to its owner.
 */
public final class OverScrollBridge {
    public final OverScrollSpring owner;

    public OverScrollBridge(OverScrollSpring overScrollSpring) {
        this.owner = overScrollSpring;
    }
}
