/*
 * Keeps one dialog reference per helper. dismiss() closes the dialog only if it is showing, logs
 * any exception, and always clears the field in finally, so any call after the first does nothing.
 */
package app.ui.util;

import android.app.Activity;
import android.app.Dialog;

import app.debug.LegacyLogger;

/**
 * Holds a dialog for an activity and dismisses it safely.
 */
public class DialogHelper {
    public Activity activity;
    public Dialog dialog;

    public DialogHelper(Activity activity) {
        this.activity = activity;
    }

    public void dismiss() {
        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                LegacyLogger.logException(e);
            } finally {
                dialog = null;
            }
        }
    }
}
