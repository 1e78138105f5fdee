package app.screenshot.ui;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.draroza.screenshot.activity.MainActivity;
import com.draroza.screenshot.service.CaptureService;
import com.draroza.screenshottouch.R;

import app.screenshot.AppSettings;
import app.setting.Setting;
import app.util2.AppUtils;

/**
 * Confirms "reset all settings to default": the settings that a backup carries go back to their
 * defaults, the service reloads them, and the screen shows them again.
 */
public class ResetAllSettingsClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ResetAllSettingsClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Setting.applyAllDefaults();

        // The idle notification follows the restored notification type while the service is
        // stopped; a running service updates its own on the broadcast.
        if (!CaptureService.running) {
            if (AppSettings.isControlNotificationIcon()) {
                CaptureService.showIdleNotification(activity);
            } else {
                CaptureService.cancelNotification(activity);
            }
        }
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("ACTION_RESET_ALL_SETTINGS_TO_DEFAULT"));

        AppUtils.showToastResource(R.string.done);
        // The rows are read from the settings again.
        activity.recreate();
    }
}
