package androidx.fragment.app;

/** A pending fragment operation; complete() completes it once, running what waits for it. */
public class PendingFragmentOperation {
    public Runnable onComplete;
    public boolean completed;

    public void complete() {
        if (!completed) {
            completed = true;
            if (onComplete != null) {
                onComplete.run();
            }
        }
    }
}
