package app.update;

import android.content.DialogInterface;

import app.setting.AppConfig;

/**
 * "Later" on the new-version dialog: the next start checks the version again.
 */
public class ResetTimeListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppConfig.lastVersionCheckTime.setValue(0L);
    }
}
