/*
 * Switches the photo viewer to another folder once one is picked in the folder dialog. The dialog
 * closes, and the folder is resolved as a sibling of the capture directory. The gallery then
 * reloads from that folder, and the subtitle shows the folder's name.
 */
package app.screenshot.ui;

import com.draroza.screenshot.activity.PhotoViewerActivity;

import d.a.b.i.folders.FolderDialog;
import d.a.b.i.folders.FolderPicker;
import app.gallery.PhotoGallery;
import app.screenshot.AppSettings;

import java.io.File;

public class FolderSelectListener implements FolderPicker.FolderActionListener {
    public final PhotoViewerActivity activity;
    public final FolderDialog dialog;

    public FolderSelectListener(PhotoViewerActivity activity, FolderDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onFolderAction(int index, String folderName) {
        dialog.dismiss();

        // Construct result path
        File root = AppSettings.getShotPath(null, false);
        // folderName becomes one path segment under the parent of the capture directory. The index
        // argument is not used here.
        File resultDir = new File(root.getParentFile(), folderName);
        PhotoGallery galleryAdapter = PhotoViewerActivity.getGalleryAdapterFor(activity, false);
        // Cleared before loading, so no path from the previous folder stays selected.
        galleryAdapter.selectedPath = null;
        galleryAdapter.loadFiles(resultDir, false);
        activity.setSubtitle(folderName);
    }
}
