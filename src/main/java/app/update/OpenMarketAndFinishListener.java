package app.update;

import android.app.Activity;
import android.content.DialogInterface;

import app.util2.AppUtils;

/**
 * "Update" on the forced-update alert: opens the store and closes the activity.
 */
public class OpenMarketAndFinishListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public OpenMarketAndFinishListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppUtils.openMarket(activity);
        activity.finish();
    }
}
