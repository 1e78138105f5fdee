/*
 * Sets the saved removeAdsDialogShown flag when its dialog button is clicked; only that flag
 * changes and no purchase starts.
 */
package app.core.screenshot.ui;

import android.content.DialogInterface;

import com.draroza.screenshot.activity.MainActivity;

import app.screenshot.AppSettings;

/**
 * "Cancel" on the remove-ads prompt: it is not shown again.
 */
public class RemoveAdsPromptCancelListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public RemoveAdsPromptCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Whatever button index arrives in which, the flag is set to true.
        AppSettings.removeAdsDialogShown.setValue(true);
    }
}
