package app.ai.task;

public final class ClearCacheTask implements Runnable {
    // 0 clears the shared cache; any other value does nothing
    public final int kind;

    public ClearCacheTask(int kind) {
        this.kind = kind;
    }

    private final void noOp() {
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // The clear runs on whatever thread calls run(); this method adds no locking.
                // DownloadUi posts it on its handler, where the scene listeners are changed.
                DownloadUi.INSTANCE.getSceneListeners().clear();
                return;
            default:
                return;
        }
    }
}
