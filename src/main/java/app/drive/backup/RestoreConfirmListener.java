/*
 * Dialog click handler that takes the given restore task out of check mode and executes it again
 * to download and replace the database.
 */
package app.drive.backup;

import android.content.DialogInterface;

public class RestoreConfirmListener implements DialogInterface.OnClickListener {
		public final DriveBackupManager.DriveRestoreTask task;

		public RestoreConfirmListener(DriveBackupManager.DriveRestoreTask task) {
			this.task = task;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			task.checkOnly = false;
			task.execute();
		}
	}
