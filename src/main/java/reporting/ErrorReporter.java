/*
 * Installs one shared handler as the thread default. start saves the handler it replaces.
 * uncaughtException logs the thread name and stack trace through Logger, then passes the exception
 * on to that saved handler.
 */
package reporting;

import android.util.Log;

import util.Logger;

/**
 * Writes every uncaught exception to the app's log before the default handler ends the process.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {

    private static ErrorReporter instance;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public static synchronized ErrorReporter getInstance() {
        if (instance == null) {
            instance = new ErrorReporter();
        }
        return instance;
    }

    public void start() {
        // This check stops a second install, which would save this reporter as its own delegate
        // and call itself without end.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Logger.error("Uncaught exception in " + thread.getName() + ": " + Log.getStackTraceString(throwable));
        // When there was no earlier handler, the exception is only logged.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
