/*
 * Dialog click handler that switches the given backup task out of check mode and executes it, so
 * the upload runs.
 */
package app.drive.backup;

import android.content.DialogInterface;

public class BackupConfirmListener implements DialogInterface.OnClickListener {

		public final DriveBackupManager.DriveBackupTask task;

		public BackupConfirmListener(DriveBackupManager.DriveBackupTask task) {
			this.task = task;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			task.checkOnly = false;
			task.execute();
		}
	}
