/*
 * Subclasses choose the threads; callers post work without knowing which thread runs it.
 */
package app.executor;

/**
 * Runs tasks on a disk I/O thread or on the main thread.
 */
public abstract class TaskExecutorBase {
    public abstract void executeOnDiskIO(Runnable runnable);

    public abstract void postToMainThread(Runnable runnable);

    public abstract boolean isMainThread();
}
