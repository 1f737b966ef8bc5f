package games.my.mrgs;

import android.util.Log;

import games.my.mrgs.internal.DebugSettings;

/**
 * SDK log, written through android.util.Log under one tag. d, vp and function only write while
 * DebugSettings.debuggable is set; warning, error and printStackTrace always write.
 */
public final class MRGSLog {
    private static final String TAG = "MRGService";

    private MRGSLog() {
    }

    public static void d(String message) {
        if (DebugSettings.debuggable) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    /**
     * Verbose debug output.
     */
    public static void vp(String message) {
        if (DebugSettings.debuggable) {
            Log.v(TAG, String.valueOf(message));
        }
    }

    public static void warning(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(String message, Throwable error) {
        Log.e(TAG, String.valueOf(message), error);
    }

    /**
     * Logs the class and method that called it.
     */
    public static void function() {
        if (DebugSettings.debuggable) {
            final StackTraceElement[] trace = new Throwable().getStackTrace();
            if (trace.length > 1) {
                Log.d(TAG, trace[1].getClassName() + "." + trace[1].getMethodName());
            }
        }
    }

    /**
     * Logs the message with the stack trace of the calling thread.
     */
    public static void printStackTrace(String message) {
        Log.e(TAG, String.valueOf(message), new Throwable(message));
    }
}
