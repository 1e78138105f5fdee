package app.update;

import android.content.DialogInterface;

import app.setting.AppConfig;

/**
 * "Later" on the upgrade reminder: the reminder waits its interval again from now.
 */
public class SaveTimeListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppConfig.lastRecommendShowingTime.setValue(System.currentTimeMillis());
    }
}
