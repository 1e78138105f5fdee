/*
 * Dialog click handler that calls PermissionUtils.openAppSettings with the context of the given
 * manager, the only state it keeps.
 */
package app.drive.backup;

import android.content.DialogInterface;

import app.permission.PermissionUtils;

public class OpenAppSettingsListener implements DialogInterface.OnClickListener {

		public final DriveBackupManager owner;

		public OpenAppSettingsListener(DriveBackupManager owner) {
			this.owner = owner;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			PermissionUtils.openAppSettings(owner.context);
		}
	}
