/*
 * Dialog click handler shown after a restore. It clears settings, refreshes or cancels the capture
 * notification when the capture service is not running, broadcasts a local reset action, sets the
 * refund policy time to zero, then relaunches the app's launch activity.
 */
package app.drive.backup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.draroza.screenshot.service.CaptureService;

import app.billing.RefundPolicy;
import app.screenshot.AppSettings;
import app.setting.Setting;

public class RestartAppListener implements DialogInterface.OnClickListener {
		public final Activity activity;

		public RestartAppListener(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Setting.clearAll();

			if (!CaptureService.running) {
				if (AppSettings.isControlNotificationIcon()) {
					CaptureService.showIdleNotification(activity);
				} else {
					CaptureService.cancelNotification(activity);
				}
			}

			Intent resetIntent = new Intent("ACTION_RESET_ALL_SETTINGS_TO_DEFAULT");
			LocalBroadcastManager.getInstance(activity).sendBroadcast(resetIntent);

			RefundPolicy.Preferences.setTime(0L);

			Intent intent = activity.getPackageManager().getLaunchIntentForPackage(
					activity.getPackageName());
			// NEW_TASK together with CLEAR_TASK removes the current activity stack, so the app
			// starts fresh over the restored database.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activity.startActivity(intent);
		}
	}
