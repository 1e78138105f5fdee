/*
 * The task must be a BackgroundTask because it is cast before cancel(true). A null task skips
 * straight to cancelling the dialog, which runs the dialog's cancel listener before dismissal.
 */
package app.ui.util;

import android.content.DialogInterface;

import app.task.BackgroundTask;
import app.task.TaskBase;

/**
 * Click listener that cancels the given task, then the dialog.
 */
public class DialogCancelListener implements DialogInterface.OnClickListener {
    public final TaskBase cancelCallback;

    public DialogCancelListener(DialogHelper helper, TaskBase back) {
        this.cancelCallback = back;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        if (cancelCallback != null) {
            ((BackgroundTask) cancelCallback).cancel(true);
        }
        dialog.cancel();
    }
}
