/*
 * Opens the folder management screen from the photo viewer's folder dialog and closes that dialog.
 */
package app.screenshot.ui;

import android.content.Intent;
import android.view.View;

import com.draroza.screenshot.activity.ManageFolderActivity;
import com.draroza.screenshot.activity.PhotoViewerActivity;

import d.a.b.i.folders.FolderDialog;

public class ManageFolderNavListener implements View.OnClickListener {
    public final PhotoViewerActivity activity;
    /**
     * The folder dialog holding the clicked view; each click closes it.
     */
    public final FolderDialog dialog;

    public ManageFolderNavListener(PhotoViewerActivity activity, FolderDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The activity is started first and the folder dialog is dismissed afterwards.
        Intent intent = new Intent(activity.context, ManageFolderActivity.class);
        activity.context.startActivity(intent);
        dialog.dismiss();
    }
}
