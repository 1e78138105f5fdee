/*
 * Turns the crash-report send result into a toast, then closes the dialog and finishes
 * CrashReportActivity; success and error differ only in the message shown.
 */
package app.passcode;

import android.app.Dialog;

import com.draroza.base.activity.CrashReportActivity;
import com.draroza.screenshottouch.R;

import app.task.CallbackAdapter;
import app.util2.AppUtils;

/**
 * The outcome of "Report crash". The screen has nothing left to show, so it finishes either way.
 */
public class CrashReportCallback extends CallbackAdapter {
    public final CrashReportActivity activity;
    public final Dialog dialog;

    public CrashReportCallback(CrashReportActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void deliverResult(Object response) {
        finish(R.string.thank_you);
    }

    @Override
    public void deliverError(Exception error) {
        finish(R.string.error_network);
    }

    /**
     * Dismissal is wrapped so that an exception from it, such as a window already gone, cannot
     * stop activity.finish() from running.
     */
    public void finish(int messageRes) {
        AppUtils.showToastResource(messageRes);
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
        }
        activity.finish();
    }
}
