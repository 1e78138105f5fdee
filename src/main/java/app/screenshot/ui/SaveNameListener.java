/*
 * Checks the name typed for a saved drawing and saves under it. The name is sanitized, keeps the
 * source file's extension when it is PNG or JPEG and gets .jpg otherwise, and goes in the source
 * file's folder. A name equal to the original or to an existing file shows a toast and keeps the
 * dialog open.
 */
package app.screenshot.ui;

import app.util2.AppUtils;
import android.app.Dialog;
import android.text.TextUtils;

import com.draroza.screenshot.activity.DrawingActivity;
import com.draroza.screenshottouch.R;

import app.ui.dialog.InputDialog;
import app.ui.ActionLabelFormatter;
import app.ui.FileUtils;

import java.io.File;

public class SaveNameListener implements InputDialog.OnDialogInputListener {
    public final DrawingActivity activity;
    public final ActionLabelFormatter fileInfo;
    public final File file;

    public SaveNameListener(DrawingActivity activity, ActionLabelFormatter fileInfo, File file) {
        this.activity = activity;
        this.fileInfo = fileInfo;
        this.file = file;
    }

    @Override
    public void onConfirm(Dialog dialog, String value) {
        String filename = FileUtils.sanitizeFileName(value);
        String extension = (String) fileInfo.extension;
        // Unsupported extensions fall back to .jpg
        if (!".png".equalsIgnoreCase(extension) &&
                !".jpg".equalsIgnoreCase(extension) &&
                !".jpeg".equalsIgnoreCase(extension)) {
            extension = ".jpg";
        }

        // Example: parent /sdcard/Pictures, name shot2 and extension .png give
        // /sdcard/Pictures/shot2.png.
        String path = (file.getParent() + '/' + filename) + extension;
        if (TextUtils.equals(filename.toLowerCase(), ((String) fileInfo.originalName).toLowerCase())) {
            AppUtils.showToastResource(R.string.same_file);
        } else if (new File(path).exists()) {
            AppUtils.showToastResource(R.string.file_already_exist);
        } else {
            dialog.dismiss();
            DrawingActivity.saveDrawing(activity, false, path);
        }
    }
}
