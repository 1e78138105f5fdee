/*
 * Runs doInBackground on a shared executor and routes every main-thread callback through one
 * static handler bound to the main looper, keyed by message codes that carry a TaskResult. execute
 * resets per-run state, records the calling stack, calls onPreExecute on the caller's thread and
 * submits a TaskCallable, which posts the result message when the work ends. That message
 * dismisses any dialog, calls onCancelled if the task was cancelled, then calls onPostExecute and
 * marks the task FINISHED. showDialog and the progress messages build and update a progress dialog
 * whose views are stored on the task.
 */
package app.task;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.base.BaseActivity;
import app.debug.LegacyLogger;
import app.ui.dialog.Dialogs;
import app.ui.util.DialogCancelListener;
import app.ui.util.DialogHelper;
import app.ui.util.StringBuilderPool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Replacement for AsyncTask that runs its work on a shared executor and
 * delivers progress and results on the main thread, optionally showing a
 * progress dialog while it runs.
 *
 * @param <Params>
 *          the type of the parameters sent to the task upon execution.
 * @param <Progress>
 *          the type of the progress units published during the background
 *          computation.
 * @param <Result>
 *          the type of the result of the background computation.
 */
@SuppressWarnings("unchecked")
public abstract class BackgroundTask<Params, Progress, Result> implements TaskBase {

    /**
     * Taken from AppHandlers.executor in the static block; every task submits there.
     */
    public static final ExecutorService EXECUTOR;
    public static final TaskHandler HANDLER;

    /**
     * Package-private so that TaskCallable can post the result message.
     */
    static final int MESSAGE_POST_RESULT = 1;
    private static final int MESSAGE_POST_PROGRESS = 2;

    protected static final int MESSAGE_SHOW_DIALOG = 3;

    protected static final int MESSAGE_SET_PROGRESS = 4;

    protected static final int MESSAGE_UPDATE_SUB_MESSAGE = 5;

    /**
     * Set to RUNNING by TaskCallable on the worker thread and to FINISHED on the main thread,
     * hence volatile.
     */
    public volatile AsyncTask.Status status = AsyncTask.Status.PENDING;

    /**
     * Atomic because cancel may run on any thread while the worker and the handler read it.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean();

    public DialogHelper progressDialog;

    public Dialogs.ProgressViews progressView;

    public Exception exception;

    public Future<Result> future;

    public StackTraceElement[] stackTrace;

    /**
     * When 0 or more, it replaces the progress passed to showDialog for a determinate dialog;
     * execute resets it to -1.
     */
    public int initialProgress = -1;

    /**
     * Envelope for every handler message: the task plus an array whose meaning depends on the
     * message code.
     */
    public static class TaskResult<Data> {

        public BackgroundTask task;

        public Data[] data;

        public TaskResult(BackgroundTask task, Data... res) {
            this.task = task;
            this.data = res;
        }
    }

    static {
        EXECUTOR = AppHandlers.executor;
        // Built on the main looper, so every handleMessage case runs on the UI thread whatever
        // thread sent the message.
        HANDLER = new TaskHandler(Looper.getMainLooper());
    }

    public static class TaskHandler extends Handler {

        /**
         * @param looper Looper
         */
        public TaskHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            TaskResult result = (TaskResult) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT: {
                    BackgroundTask task = result.task;
                    // TaskCallable and cancel each wrap the result as a one-element array, so
                    // data[0] is the result or null.
                    Object data = result.data[0];
                    DialogHelper diag = task.progressDialog;
                    if (diag != null) {
                        diag.dismiss();
                    }
                    // A cancelled task gets onCancelled followed by onPostExecute, not one in
                    // place of the other.
                    if (task.isCancelled()) {
                        task.onCancelled();
                    }
                    task.onPostExecute(data);
                    task.status = AsyncTask.Status.FINISHED;
                    break;
                }
                case MESSAGE_POST_PROGRESS: {
                    BackgroundTask task = result.task;
                    task.onProgressUpdate((Object[]) result.data);
                    break;
                }
                case MESSAGE_SHOW_DIALOG: {
                    BackgroundTask task = result.task;
                    DialogHelper helper = task.progressDialog;
                    // data holds max and then progress as boxed Integers, as sent by showDialog.
                    int max = (Integer) result.data[0];
                    helper.dismiss();
                    try {
                        Dialog dialog = Dialogs.createProgressDialog(helper.activity, null,
                                new DialogCancelListener(helper, task), max < 0 ? 0 : max);
                        dialog.show();
                        dialog.setCancelable(false);
                        helper.dialog = dialog;
                    } catch (Exception e) {
                        LegacyLogger.logException(e);
                        // On failure the helper keeps a null dialog, so the progress views below
                        // are never built and later progress messages are ignored.
                        helper.dialog = null;
                    }
                    int progress = (Integer) result.data[1];
                    if (helper.dialog != null) {
                        /* if indeterminate we don't have a correct progress value. */
                        boolean indeterminate = progress < 0;
                        if (!indeterminate) {
                            // Example: showDialog(a, 100, 5) with initialProgress 20 sets the bar
                            // to 20; with initialProgress -1 it shows 5.
                            if (task.initialProgress >= 0) {
                                progress = task.initialProgress;
                            }
                        }
                        // Negative progress means indeterminate: the views are built without a
                        // determinate bar and no value is set.
                        task.progressView = new Dialogs.ProgressViews(helper.dialog, !indeterminate);
                        if (!indeterminate) {
                            task.progressView.setProgress(progress);
                        }
                    }

                    break;
                }
                case MESSAGE_SET_PROGRESS: {
                    BackgroundTask task = result.task;
                    // Progress and sub-message updates are dropped until a dialog has been shown
                    // and its views built.
                    if (task.progressView != null) {
                        task.progressView.setProgress((Integer) result.data[0]);
                    }
                    break;
                }
                case MESSAGE_UPDATE_SUB_MESSAGE: {
                    BackgroundTask task = result.task;
                    if (task.progressView != null) {
                        task.progressView.subMessage.setText((String) result.data[0]);
                    }
                    break;
                }
            }
        }
    }

    public static abstract class ListTask<T> extends BackgroundTask<Void, Void, T> {

        public ListTask<T> start() {
            super.execute(new Void[]{null});
            return this;
        }
    }

    public static abstract class RunnableTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPostExecute(Void nothing) {}

        public RunnableTask start() {
            super.execute(new Void[]{null});
            return this;
        }
    }

    /**
     * Rebuilds the stack recorded in execute as text, skipping VM, Thread and BackgroundTask
     * frames so the first line is the caller; returns an empty string when execute never ran.
     */
    public static String stackTraceOf(BackgroundTask task) {
        if (task.stackTrace == null) {
            return "";
        }
        StringBuilder sb = StringBuilderPool.obtain();
        for (StackTraceElement e : task.stackTrace) {
            if (e.getClassName().equals("dalvik.system.VMStack")) {
                continue;
            }
            if (e.getClassName().equals("java.lang.Thread")) {
                continue;
            }
            if (e.getClassName().equals(BackgroundTask.class.getName())) {
                continue;
            }
            sb.append(e.toString());
            sb.append("\n");
        }
        return StringBuilderPool.recycle(sb);
    }

    /**
     * Executes the task with the specified parameters. The task returns itself
     * (this) so that the caller can keep a reference to it.
     *
     * @param params The parameters of the task.
     * @return This instance of BackgroundTask.
     */
    public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
        ExecutorService exec = EXECUTOR;
        // Captured on the calling thread, so a failure in the worker can be logged with the code
        // that started it.
        stackTrace = Thread.currentThread().getStackTrace();
        // Reset so a task executed again starts clean rather than with the last run's cancel flag,
        // error or views.
        initialProgress = -1;
        progressView = null;
        cancelled.set(false);
        exception = null;
        status = AsyncTask.Status.PENDING;
        future = null;
        // Runs synchronously on the caller's thread before submission, so it finishes before
        // doInBackground starts.
        onPreExecute();
        // future stays null until submit returns; a cancel in that window sets the flag but cannot
        // cancel the future.
        future = exec.submit(new TaskCallable(this, params));
        return this;
    }

    public void onPreExecute() {}

    public abstract Result doInBackground(Params... arg0);

    public void onCancelled() {}

    public void onProgressUpdate(Progress... values) {}

    public abstract void onPostExecute(Result result);

    public final void publishProgress(Progress... values) {
        // Progress published after cancel is dropped; messages queued earlier are still delivered.
        if (!isCancelled()) {
            HANDLER.obtainMessage(MESSAGE_POST_PROGRESS, new TaskResult(this, values)).sendToTarget();
        }
    }

    /**
     * The flag is set even when the future cannot be cancelled, so isCancelled reports true either
     * way. A task cancelled before its callable ran gets its result posted here, as the callable
     * would have.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled.set(true);
        boolean futureCancelled = future != null && future.cancel(mayInterruptIfRunning);
        if (futureCancelled && status == AsyncTask.Status.PENDING) {
            // The cast makes null the single element of data; a bare null would become the array
            // itself, and data[0] would fail in handleMessage.
            HANDLER.obtainMessage(MESSAGE_POST_RESULT, new TaskResult(this, (Object) null)).sendToTarget();
        }
        return futureCancelled;
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    public BackgroundTask showDialog(Activity context, int max, int progress) {
        if (progressDialog == null) {
            // A BaseActivity supplies its own helper, and any other activity gets a new
            // DialogHelper; the helper is kept for later calls.
            progressDialog = (context instanceof BaseActivity) ? ((BaseActivity) context).helper : new DialogHelper(context);
        }
        // The dialog itself is built later, when the main-thread handler processes this message.
        HANDLER.obtainMessage(MESSAGE_SHOW_DIALOG, new TaskResult(this, max, progress)).sendToTarget();
        return this;
    }

    public static void runWithDialog(Activity context, final Runnable r) {
        RunnableTask task = new RunnableTask() {

            @Override
            public Void doInBackground(Void... arg0) {
                r.run();
                return null;
            }
        };
        // max -1 and progress -1 give an indeterminate dialog with max 0, dismissed when the
        // result message arrives.
        task.showDialog(context, -1, -1);
        task.start();
    }

}
