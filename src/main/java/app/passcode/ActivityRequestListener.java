package app.passcode;

import android.app.Activity;
import android.content.DialogInterface;

import app.permission.PermissionUtils;

/**
 * Opens the app's settings page when permission was permanently denied; the activity checks the
 * permission again when that page returns with code 101.
 */
public class ActivityRequestListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public ActivityRequestListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PermissionUtils.openAppSettings(activity, 101);
    }
}
