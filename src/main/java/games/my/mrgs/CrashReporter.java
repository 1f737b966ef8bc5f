package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * Logs uncaught exceptions of the registered threads and hands them on to the handler the thread
 * had before.
 */
public final class CrashReporter {

    private CrashReporter() {
    }

    /**
     * Registers the thread when crash reports are enabled in the params.
     */
    public static void init(@NonNull Thread thread) {
        if (MRGService.getInstance().isCrashReportEnabled()) {
            registerThread(thread);
        }
    }

    public static void registerThread(@NonNull Thread thread) {
        final Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                MRGSLog.error("Uncaught exception in thread " + t.getName(), e);
                if (previous != null) {
                    previous.uncaughtException(t, e);
                }
            }
        });
    }
}
