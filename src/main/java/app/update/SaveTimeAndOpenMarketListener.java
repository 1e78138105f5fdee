package app.update;

import android.app.Activity;
import android.content.DialogInterface;

import app.setting.AppConfig;
import app.util2.AppUtils;

/**
 * "Update" on the upgrade reminder: stores the time like SaveTimeListener and opens the store.
 */
public class SaveTimeAndOpenMarketListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public SaveTimeAndOpenMarketListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppConfig.lastRecommendShowingTime.setValue(System.currentTimeMillis());
        AppUtils.openMarket(activity);
    }
}
