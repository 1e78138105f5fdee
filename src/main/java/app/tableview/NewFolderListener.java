/*
 * Creates a folder named by dialog input inside the owning panel's directory, then appends it to
 * that panel's list and closes the dialog.
 */
package app.tableview;

import com.draroza.screenshottouch.R;

import android.app.Dialog;
import android.text.TextUtils;

import app.ui.FileUtils;
import app.ui.dialog.InputDialog;

import app.util2.AppUtils;

import java.io.File;

public class NewFolderListener implements InputDialog.OnDialogInputListener {
    public final DirectoryView owner;

    public NewFolderListener(DirectoryView owner) {
        this.owner = owner;
    }

    @Override
    public void onConfirm(Dialog dialog, String name) {
        String validName = FileUtils.sanitizeFileName(name);
        // A name that FileUtils.sanitizeFileName would change is rejected rather than corrected.
        if (!TextUtils.equals(validName, name)) {
            AppUtils.showToastResource(R.string.input_value_filename);
            return;
        }

        File directory = new File(owner.path, validName);
        // An existing file or folder of that name stops here and leaves the dialog open.
        if (directory.exists()) {
            AppUtils.showToastResource(R.string.file_already_exists);
            return;
        }

        // The return value of mkdirs is not used; exists() decides success instead.
        directory.mkdirs();
        if (directory.exists()) {
            dialog.dismiss();
            // The row goes at the end rather than where the panel's sorter would place it, and the
            // list scrolls to that last index.
            owner.adapter.addItem(new DirectoryView.DirectoryItem(directory));
            owner.list.smoothScrollToPosition(owner.adapter.getItemCount() - 1);
        } else {
            AppUtils.showToastResource(R.string.error_unknown);
        }
    }
}
