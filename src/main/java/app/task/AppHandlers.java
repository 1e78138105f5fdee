package app.task;

import android.os.Handler;
import android.os.Looper;

import app.debug.LegacyLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The app's shared handlers and its background executor.
 */
public class AppHandlers {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Handler handler = mainHandler;
    /**
     * One thread, so queued settings writes run in the order they were made. It is a daemon, so it
     * never holds the process open.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "AppHandlers");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public static void runDelayed(Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }

    /**
     * Runs at once on the main thread, else posts to it.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    /**
     * Runs a task on the executor and logs a failure with the stack of the call that queued it.
     */
    public static class TracedRunnable implements Runnable {
        public final Runnable task;
        public final StackTraceElement[] callerStack;

        public TracedRunnable(Runnable task, StackTraceElement[] callerStack) {
            this.task = task;
            this.callerStack = callerStack;
        }

        @Override
        public void run() {
            try {
                task.run();
            } catch (RuntimeException e) {
                RuntimeException traced = new RuntimeException("queued task failed", e);
                traced.setStackTrace(callerStack);
                LegacyLogger.logException(traced);
            }
        }
    }
}
