/*
 * Shows photos from all folders. The gallery is reloaded from the parent of the screenshot folder,
 * the folder dialog is closed and the subtitle is set to the all-folders text.
 */
package app.screenshot.ui;

import android.view.View;

import com.draroza.screenshot.activity.PhotoViewerActivity;
import com.draroza.screenshottouch.R;

import d.a.b.i.folders.FolderDialog;
import app.gallery.PhotoGallery;
import app.screenshot.AppSettings;

import java.io.File;

public class PhotoViewerFolderClickListener implements View.OnClickListener {
    public final PhotoViewerActivity activity;
    public final FolderDialog dialog;

    public PhotoViewerFolderClickListener(PhotoViewerActivity activity, FolderDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Example: if the screenshot folder is /sdcard/Pictures/Screenshots, the gallery loads
        // /sdcard/Pictures.
        File root = AppSettings.getShotPath(null, false);
        PhotoGallery galleryAdapter = PhotoViewerActivity.galleryOf(activity);
        // Loads the parent of the screenshot folder with true, while the single-folder load in
        // FolderSelectListener passes false.
        galleryAdapter.loadFiles(root.getParentFile(), true);
        dialog.dismiss();
        activity.setSubtitle(activity.getString(R.string.all_folders));
    }
}
