/*
 * Drives the backup screen under Robolectric with the storage permissions granted. The first test
 * backs up, changes the stored passcode, restores, and checks that the old value comes back. The
 * second checks that backup still works after the activity is recreated. Dialogs are read through
 * ShadowDialog's latest dialog, and the message helper pulls their text.
 */
package com.draroza.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draroza.screenshottouch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.setting.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class BackupDataActivityTest {

    @Test
    public void backupWritesTheDatabaseFileAndRestorePutsItBack() {
        // Granted before the activity is built, since both buttons work on the file at backupPath.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 1111 is the value the backup captures. Changing it to 2222 later is what makes the
        // restore visible.
        AppConfig.userPasscode.setValue("1111");
        BackupDataActivity activity = Robolectric.buildActivity(BackupDataActivity.class).setup().get();
        // No backup has been written yet, so the status line reports the file as not found.
        assertEquals(activity.getString(R.string.backup_file_not_found), activity.statusView.getText().toString());

        activity.findViewById(R.id.backup).performClick();
        assertEquals(activity.getString(R.string.backup_data_succeeded), message(ShadowDialog.getLatestDialog()));
        // A non-empty file at backupPath shows that the write happened.
        assertTrue(new File(activity.backupPath).length() > 0);

        AppConfig.userPasscode.setValue("2222");
        activity.findViewById(R.id.restore).performClick();
        // Restore first asks for confirmation, and its positive button runs the restore.
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the posted result dialog appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.restore_data_succeeded), message(done));
        ((AlertDialog) done).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The restored passcode is the backed-up 1111, not the 2222 set afterwards. Dismissing the
        // result then starts an activity, which is checked only by its package.
        assertEquals("1111", AppConfig.userPasscode.getValue());
        assertEquals(activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void aRecreatedScreenStillBacksUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // recreate() rebuilds the activity, so the click goes to the new instance's views.
        BackupDataActivity activity = Robolectric.buildActivity(BackupDataActivity.class).setup().recreate().get();

        activity.findViewById(R.id.backup).performClick();
        assertEquals(activity.getString(R.string.backup_data_succeeded), message(ShadowDialog.getLatestDialog()));
    }

    /**
     * Reads the platform message view of a dialog. A dialog without that view makes the cast
     * target null and throws a NullPointerException.
     */
    public static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
