/*
 * Adds a folder name typed into an input dialog to the folder list. The name must be non-empty,
 * unchanged by filename sanitizing and not already in the list. Each failed check returns early
 * and leaves the dialog open.
 */
package app.screenshot.ui;

import app.util2.AppUtils;
import android.app.Dialog;

import com.draroza.screenshot.activity.ManageFolderActivity;
import com.draroza.screenshottouch.R;

import app.ui.dialog.InputDialog;
import app.ui.FileUtils;
import d.a.b.i.folders.FolderPicker;

public class DirectoryNameListener implements InputDialog.OnDialogInputListener {
    public final ManageFolderActivity activity;

    public DirectoryNameListener(ManageFolderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm(Dialog d, String value) {
        // An empty name is ignored silently, with no toast.
        if (value.isEmpty()) {
            return;
        }
        if (!value.equals(FileUtils.sanitizeFileName(value))) {
            AppUtils.showToastResource(R.string.input_value_filename);
            return;
        }
        if (activity.directoryListHelper.indexOfFolder(value) >= 0) {
            AppUtils.showToastResource(R.string.directory_name_duplicate);
            return;
        }
        // The adapter gets the item and is refreshed before the list is saved, so the saved
        // folders include the new one.
        FolderPicker helper = activity.directoryListHelper;
        helper.adapter.addItem(new FolderPicker.FolderItem(value));
        helper.adapter.notifyDataSetChanged();
        helper.saveFolders();
        d.dismiss();
    }
}
