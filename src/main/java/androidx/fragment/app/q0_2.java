package androidx.fragment.app;

/** A pending fragment operation; c() completes it once, running what waits for it. */
public class q0_2 {
    public Runnable onComplete;
    public boolean completed;

    public void c() {
        if (!completed) {
            completed = true;
            if (onComplete != null) {
                onComplete.run();
            }
        }
    }
}
