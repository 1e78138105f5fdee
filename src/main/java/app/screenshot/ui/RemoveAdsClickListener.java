package app.screenshot.ui;

import android.content.DialogInterface;

import com.draroza.screenshot.activity.MainActivity;

import app.screenshot.AppSettings;

/**
 * "Yes" on the remove-ads prompt: the prompt is not shown again, and the purchase dialog opens.
 */
public class RemoveAdsClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public RemoveAdsClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppSettings.removeAdsDialogShown.setValue(true);
        activity.showPurchaseDialog(false);
    }
}
