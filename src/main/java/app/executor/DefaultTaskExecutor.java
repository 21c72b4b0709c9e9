/*
 * Delegates all three calls to one androidx DefaultTaskExecutor and adds no behaviour of its own.
 * Main-thread posts and checks follow that executor's main Looper.
 */
package app.executor;

/**
 * The executor that TaskExecutor uses unless told otherwise: androidx's DefaultTaskExecutor,
 * with a small pool for disk I/O and a Handler on the main looper.
 */
class DefaultTaskExecutor extends TaskExecutorBase {
    /**
     * Created with this object and held for its whole life, so every call shares the same disk
     * pool.
     */
    private final androidx.arch.core.executor.DefaultTaskExecutor served =
            new androidx.arch.core.executor.DefaultTaskExecutor();

    @Override
    public void executeOnDiskIO(Runnable runnable) {
        served.executeOnDiskIO(runnable);
    }

    @Override
    public void postToMainThread(Runnable runnable) {
        served.postToMainThread(runnable);
    }

    @Override
    public boolean isMainThread() {
        return served.isMainThread();
    }
}
