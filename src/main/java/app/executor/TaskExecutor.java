/*
 * Holds one process-wide instance that answers disk I/O requests, main-thread posting and
 * main-thread checks by forwarding each call to a delegate, which the constructor sets to the
 * default executor. The two static Executor fields adapt that instance to the plain Executor
 * interface, so callers that need an Executor can target the main thread or the disk I/O path.
 * Each of their execute calls looks the instance up at run time through getInstance rather than
 * holding a reference of its own.
 */
package app.executor;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.concurrent.Executor;

/**
 * Singleton that forwards main-thread and disk I/O tasks
 * to a delegate executor.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class TaskExecutor extends TaskExecutorBase {

    /**
     * Adapter that routes each command through getInstance().postToMainThread, creating the
     * singleton on first use if no call has done so yet.
     */
    @NonNull
    private static final Executor sMainThreadExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            TaskExecutor.getInstance().postToMainThread(command);
        }
    };
    /**
     * Same adapter for the disk I/O path, forwarding each command to executeOnDiskIO.
     */
    @NonNull
    private static final Executor sDiskIOExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            TaskExecutor.getInstance().executeOnDiskIO(command);
        }
    };

    /**
     * volatile so the unlocked read in getInstance sees a fully constructed object once another
     * thread has published it.
     */
    private static volatile TaskExecutor sInstance;

    @NonNull
    private TaskExecutorBase mDefaultTaskExecutor; // defaults to a DefaultTaskExecutor
    @NonNull
    private TaskExecutorBase mDelegate;

    private TaskExecutor(){
        mDefaultTaskExecutor = new DefaultTaskExecutor();
        mDelegate = mDefaultTaskExecutor;
    }

    @NonNull
    public static TaskExecutor getInstance(){

        // Fast path: after the first creation, callers return without taking the class lock.
        if (sInstance != null) return sInstance;

        synchronized (TaskExecutor.class) {
            // Checked again under the lock, because two threads can both pass the first check;
            // without this a second instance would overwrite the first.
            if (sInstance == null){
                sInstance = new TaskExecutor();
            }
        }
        return sInstance;
    }

    @Override
    public void executeOnDiskIO(Runnable runnable) {
        mDelegate.executeOnDiskIO(runnable);
    }

    @Override
    public boolean isMainThread() {
        return mDelegate.isMainThread();
    }

    @Override
    public void postToMainThread(Runnable runnable) {
        mDelegate.postToMainThread(runnable);
    }

}
