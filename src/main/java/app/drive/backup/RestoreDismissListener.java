/*
 * Dialog click handler for the version-mismatch dialog: it calls AppUtils.openMarket with the
 * activity of the restore task's manager.
 */
package app.drive.backup;

import android.content.DialogInterface;

import app.util2.AppUtils;

public class RestoreDismissListener implements DialogInterface.OnClickListener {
		public final DriveBackupManager.DriveRestoreTask task;

		public RestoreDismissListener(DriveBackupManager.DriveRestoreTask task) {
			this.task = task;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			AppUtils.openMarket(task.outer.activity);
		}
	}
