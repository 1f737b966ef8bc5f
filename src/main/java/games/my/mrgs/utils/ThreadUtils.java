/*
 * Runs work off the main thread and returns results on it. execute() hands tasks to a bounded pool
 * that is built on first use and sized to the processor count. It drops a task with an error log
 * when the pool cannot be created or its 50-slot queue is full. submit() wraps a Callable in
 * CallableTask, whose outcome is posted to the main looper through the shared mainHandler. A
 * separate single-thread executor, also built on first use, runs tasks one at a time in the order
 * they were submitted.
 */
package games.my.mrgs.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Optional;

import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadUtils {
    private static final int processorCount = Runtime.getRuntime().availableProcessors();
    /**
     * Core and maximum sizes are equal, so the pool never holds more than processorCount threads,
     * and extra tasks can only wait in the queue.
     */
    private static final int maxPoolSize = processorCount;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static ThreadPoolExecutor threadPool = null;
    private static Executor serialExecutor = null;

    /**
     * Synchronized so that concurrent first calls share one executor instead of each creating its
     * own.
     */
    public static synchronized Executor getSerialExecutor() {
        if (serialExecutor == null) {
            serialExecutor = Executors.newSingleThreadExecutor();
        }
        return serialExecutor;
    }

    /**
     * Returns true when the pool already exists or was just built. If construction fails,
     * threadPool stays null, so the next call tries again.
     */
    static synchronized boolean initThreadPool(){
        if(threadPool != null) {
            return true;
        }
        try {
            threadPool = new ThreadPoolExecutor(processorCount, maxPoolSize, 5, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(50));
        } catch (Throwable e) {
            MRGSLog.error("[ThreadPool] Thread pool Init failed", e);
            return false;
        }
        return true;
    }

    public static void execute(final Runnable task) {
        // A full queue with the pool at its maximum size means the executor would reject the task.
        // The task is dropped with a log instead of an exception reaching the caller.
        if(!initThreadPool() || threadPool.getQueue().remainingCapacity() <= 0) {
            MRGSLog.error("[ThreadPool] Thread pool blocking queue is full. Something went wrong...");
            return;
        }
        try {
            threadPool.execute(task);
        } catch (RejectedExecutionException e) {
            // Another thread took the last free slot after the check above.
            MRGSLog.error("[ThreadPool] Thread pool blocking queue is full. Something went wrong...");
            return;
        }
        MRGSLog.d(String.format(Locale.ENGLISH, "[ThreadPool] Current size: %d. Active threads count: %d. Blocking queue remaining capacity: %d", threadPool.getPoolSize(), threadPool.getActiveCount(), threadPool.getQueue().remainingCapacity()));

    }

    /**
     * Submit callable for execution in thread usually different from the main one. Result of the
     * computation will be delivered with the <code>resultListener</code> in the main thread.
     */
    public static <T> void submit(Callable<T> callable, ResultListener<T> resultListener) {
        // If execute drops the task, the listener is never called.
        ThreadUtils.execute(new CallableTask<>(callable, resultListener));
    }

    /**
     * Run the <code>task</code> in the main thread.
     */
    @Deprecated
    public static void postToMain(final Runnable task) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(task);
    }

    public static boolean isMainThread() {
        return (Looper.getMainLooper().getThread() == Thread.currentThread());
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch(InterruptedException e) {
            // On interruption the sleep ends early, the error is logged and the interrupt status
            // is set again for the caller.
            MRGSLog.error("[ThreadPool]  sleep exception", e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Class to wrap callable into runnable to make such a thing runnable in the background threads.
     */
    private static class CallableTask<T> implements Runnable {
        @NonNull
        private final Callable<T> callable;
        @NonNull
        private final ResultListener<T> callback;

        CallableTask(@NonNull final Callable<T> callable, @NonNull final ResultListener<T> callback) {
            this.callable = callable;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                // call() runs on the pool thread, and only the listener call is posted to the main
                // thread. A null result becomes an empty Optional, the same as a failure, so the
                // listener cannot tell the two apart.
                final T result = callable.call();
                mainHandler.post(() -> callback.onResult(Optional.ofNullable(result)));
            } catch (Exception e) {
                MRGSLog.error("MRGSThreadUtil error", e);
                // Exceptions from call() still lead to a callback, with an empty result.
                mainHandler.post(() -> callback.onResult(Optional.empty()));
            }
        }
    }
}
