package app.update;

import android.app.Activity;
import android.content.DialogInterface;

import app.setting.AppConfig;
import app.util2.AppUtils;

/**
 * "Update" on the new-version dialog: resets the check time like ResetTimeListener and opens the
 * store.
 */
public class ResetTimeAndOpenMarketListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public ResetTimeAndOpenMarketListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppConfig.lastVersionCheckTime.setValue(0L);
        AppUtils.openMarket(activity);
    }
}
