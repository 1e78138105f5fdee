/*
 * Sets the saved appRatingDialogShown flag when clicked; RatePromptConfirmListener sets the same
 * flag, so either answer retires the prompt.
 */
package app.core.screenshot.ui;

import android.content.DialogInterface;

import com.draroza.screenshot.activity.MainActivity;

import app.screenshot.AppSettings;

/**
 * "Cancel" on the rate prompt: it is not shown again.
 */
public class RatePromptCancelListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public RatePromptCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is not checked, so any button wired to this listener counts.
        AppSettings.appRatingDialogShown.setValue(true);
    }
}
