/*
 * Starts a purchase flow from a dialog button on the folder management screen, whichever button
 * was pressed.
 */
package app.screenshot.ui;

import android.content.DialogInterface;

import com.draroza.screenshot.activity.ManageFolderActivity;

import app.billing.BillingHelper;

public class ManageFolderDialogListener implements DialogInterface.OnClickListener {
    public final ManageFolderActivity activity;

    public ManageFolderDialogListener(ManageFolderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The billing helper is created on first use and kept on the activity, so later clicks
        // reuse it.
        if (activity.activityResultHandler == null) {
            activity.activityResultHandler = new BillingHelper();
        }
        activity.activityResultHandler.requestPurchase(activity);
    }
}
