/*
 * Lets the user copy the app's database file into a backup folder and copy it back over the live
 * file. The source path comes from the "path" extra. When that extra is empty, it falls back to
 * the main database helper's file. The backup path is built from that file's name inside a folder
 * named "backup-" plus the app's simple name. backupPath is set only by showBackupStatus, which
 * runs once storage permission is known to be held. Until then both buttons do nothing. Backup
 * asks before overwriting an existing copy. Restore asks, closes the writable database and then
 * copies the backup over it.
 */
package com.draroza.base.activity;

import com.draroza.screenshottouch.R;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.base.BaseActivity;
import app.base.ProviderRegistry;
import app.database.BaseDatabaseHelper;
import app.debug.LegacyLogger;
import app.drive.backup.RestartAppListener;
import app.passcode.ActivityRequestListener;
import app.permission.PermissionResult;
import app.permission.PermissionUtils;
import app.screenshot.CloseActivityDialogListener;
import app.theme.apply.ThemeUtils;
import app.ui.FileUtils;
import app.ui.dialog.Dialogs;
import app.update.FinishActivityListener;
import app.util2.AppUtils;

import java.io.File;

public class BackupDataActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Null until showBackupStatus runs, so onClick treats an empty value as "permissions not
     * confirmed yet" and ignores the tap.
     */
    public String backupPath;
    public String sourcePath;
    public TextView pathView;
    public TextView statusView;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_data);

        pathView = findViewById(R.id.path);
        statusView = findViewById(R.id.status);

        findViewById(R.id.backup).setOnClickListener(this);
        findViewById(R.id.restore).setOnClickListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // An empty or missing extra selects the main database's file, whose path comes from
        // opening its writable database.
        sourcePath = getIntent().getStringExtra("path");
        if(TextUtils.isEmpty(sourcePath)) {
            BaseDatabaseHelper dbHelper = ProviderRegistry.getDbHelper();
            sourcePath = dbHelper.getWritableDatabase().getPath();
        }

        // The status is filled in here when the storage permissions are held: a fresh start asks
        // for them, a recreated screen only checks. Otherwise it is filled in by
        // handlePermissionRequest or by onActivityResult with code 101.
        if (savedInstanceState == null ? PermissionUtils.requestPermissions(this, PermissionUtils.storagePermissions, 100)
                : PermissionUtils.hasPermissions(PermissionUtils.storagePermissions)) {
            showBackupStatus();
        }

        ThemeUtils.applyThemeToActivity(this, false);
    }

    public void showBackupStatus() {
        if(!TextUtils.isEmpty(sourcePath)) {
            // Keeps only the file name, e.g. "/data/x/databases/main.db" gives "main.db"; with no
            // slash, lastIndexOf returns -1 and the whole string is kept.
            int index = sourcePath.lastIndexOf("/");
            String flatFileName = sourcePath.substring(index + 1);
            backupPath = buildBackupPath(flatFileName);

            pathView.setText(backupPath);
            File backupFile = new File(backupPath);
            // isFile rather than exists, so a directory at that path counts as no backup.
            if (backupFile.isFile()) {
                statusView.setText(R.string.backup_file_exist);
                statusView.setTextColor(0xff478290);
            } else {
                statusView.setText(R.string.backup_file_not_found);
                statusView.setTextColor(0xffff0000);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // re-check storage access after the permission retry request
        if (requestCode == 101) {
            if (PermissionUtils.hasPermissions(PermissionUtils.storagePermissions)) {
                showBackupStatus();
            } else {
                // Without permission the screen cannot work, so a non-cancelable message is shown
                // whose listener is a FinishActivityListener.
                Dialogs.showMessage(context, R.string.confirm_need_permission_backup, new FinishActivityListener(this))
                        .setCancelable(false);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Receives the outcome of request code 100 from onCreate; returns true for every result,
     * including results for other activities.
     */
    @Override public boolean handlePermissionRequest(PermissionResult result) {
        if (result.activity == this) {
            if (result.granted) {
                showBackupStatus();
            } else {
                // A permanent denial gets a confirm dialog with a close listener and an
                // ActivityRequestListener; a plain denial gets a message that finishes the screen.
                if (result.permanentlyDenied) {
                    Dialogs.showConfirm(context, R.string.confirm_need_permission_backup,
                            new CloseActivityDialogListener(this),
                            new ActivityRequestListener(this)).setCancelable(false);
                } else {
                    Dialogs.showMessage(context, R.string.confirm_need_permission_backup,
                            new FinishActivityListener(this)).setCancelable(false);
                }
            }
        }
        return true;
    }

    @Override public void onClick(View view) {
        if(TextUtils.isEmpty(backupPath)) {
            return;
        }

        if(view.getId() == R.id.backup) {
            try {
                // With a null file name the same builder yields the backup folder; mkdir creates
                // only that last level and its result is not checked.
                File backupRoot = new File(buildBackupPath(null));
                if (!backupRoot.exists()) {
                    backupRoot.mkdir();
                }
                final File backupFile = new File(backupPath);
                if(backupFile.exists()) {
                    // The copy runs only from the positive button, which is coloured red to mark
                    // the overwrite; the negative button has no listener.
                    Dialogs.showConfirm(context, R.string.confirm_overwrite_backup_data, null, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            copyBackupFile(new File(sourcePath), backupFile);
                        }
                    }).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xffff0000);
                } else {
                    copyBackupFile(new File(sourcePath), backupFile);
                }
            }
            catch (Exception e) {
                AppUtils.showToastResource(R.string.error_unknown);
                LegacyLogger.logException(e);
            }
        } else if(view.getId() == R.id.restore) {
            final File backupFile = new File(backupPath);
            if(!backupFile.exists()) {
                Dialogs.showMessage(context, R.string.backup_file_not_found);
                return;
            }

            Dialogs.showConfirm(context, R.string.confirm_restore_backup_data, null, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    try {
                        BaseDatabaseHelper dbHelper = ProviderRegistry.getDbHelper();
                        // Closes the open connection before its file is replaced.
                        dbHelper.getWritableDatabase().close();
                        FileUtils.copyFile(backupFile, new File(sourcePath));
                        // Success shows a non-cancelable message whose listener is a
                        // RestartAppListener.
                        Dialogs.showMessage(context, R.string.restore_data_succeeded, new RestartAppListener(BackupDataActivity.this)).setCancelable(false);
                    } catch (Exception e) {
                        AppUtils.showToastResource(R.string.error_unknown);
                        LegacyLogger.logException(e);
                    }
                }
            }).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xffff0000);
        }
    }

    public String buildBackupPath(String flatFileName) {
        // E.g. a simple name "Foo" gives the folder "backup-Foo", resolved by FileUtils together
        // with the file name.
        String folderName = String.format("backup-%s", AppUtils.getAppSimpleName());
        return FileUtils.resolve(folderName, flatFileName).getPath();
    }

    /**
     * On success, the activity finishes when the non-cancelable message's button is pressed; on
     * failure, only a toast and a log entry follow and the screen stays.
     */
    public void copyBackupFile(File sourceFile, File destFile) {
        try {
            FileUtils.copyFile(sourceFile, destFile);
            Dialogs.showMessage(context, R.string.backup_data_succeeded, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).setCancelable(false);
        } catch (Exception e) {
            AppUtils.showToastResource(R.string.error_unknown);
            LegacyLogger.logException(e);
        }
    }
}
