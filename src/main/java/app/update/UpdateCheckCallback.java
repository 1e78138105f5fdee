package app.update;

import com.draroza.screenshot.activity.MainActivity;

import app.task.CallbackAdapter;
import app.util2.AppUtils;

/**
 * MainActivity's daily version check. The answer is already stored; the dialogs then run from
 * the stored values as MainActivity runs them on days without a check, and so they do when the
 * check fails.
 */
public class UpdateCheckCallback extends CallbackAdapter {
    public final MainActivity activity;

    public UpdateCheckCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void deliverResult(Object versionData) {
        showDialogs();
    }

    @Override
    public void deliverError(Exception e) {
        showDialogs();
    }

    public void showDialogs() {
        if (activity.isFinishingOrDestroyed()) {
            return;
        }
        if (!AppUtils.showMinVersionAlert(activity)
                && !AppUtils.showUpdateDialog(activity)) {
            AppUtils.showUpdateReminder(activity);
        }
    }
}
