/*
 * Executor-side body of a BackgroundTask: marks the task running, calls doInBackground, records
 * any failure on the task, and in every case posts the result message to the main-thread handler.
 */
package app.task;

import android.os.AsyncTask;

import app.debug.Logger;

import java.util.concurrent.Callable;

/**
 * Runs the actual work
 */
public class TaskCallable implements Callable {

    public final BackgroundTask task;

    public final Object[] params;

    public TaskCallable(BackgroundTask task, Object[] params) {
        this.task = task;
        this.params = params;
    }

    @Override
    public final Object call() {
        task.status = AsyncTask.Status.RUNNING;
        Object result = null;
        try {
            result = task.doInBackground(params);
        } catch (Throwable ex) {
            Logger.logNotReachedWithMessage(ex, "AsyncTaskEx", BackgroundTask.stackTraceOf(task));
            // Memory errors are stored rather than rethrown, after asking the VM to free memory,
            // so the task still completes through onPostExecute.
            if (ex instanceof OutOfMemoryError) {
                System.runFinalization();
                System.gc();
                task.exception = new RuntimeException(ex);
            } else if (ex instanceof Error) {
                // Other Errors propagate out of call, but the finally block still posts the result
                // message, with a null value.
                throw (Error) ex;
            } else if (ex instanceof Exception) {
                task.exception = (Exception) ex;
            } else {
                task.exception = new RuntimeException(ex);
            }
        } finally {
            BackgroundTask.HANDLER.obtainMessage(BackgroundTask.MESSAGE_POST_RESULT,
                    new BackgroundTask.TaskResult(task, result)).sendToTarget();
        }
        return result;
    }
}
