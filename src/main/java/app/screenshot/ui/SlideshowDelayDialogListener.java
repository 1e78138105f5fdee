/*
 * Stores the slideshow delay picked from a dialog list, mapping the position through the viewer's
 * duration options.
 */
package app.screenshot.ui;

import android.content.DialogInterface;

import com.draroza.screenshot.activity.PhotoViewerActivity;

import app.screenshot.AppSettings;

public class SlideshowDelayDialogListener implements DialogInterface.OnClickListener {
    public final PhotoViewerActivity activity;

    public SlideshowDelayDialogListener(PhotoViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is closed before the value is looked up and stored.
        dialog.dismiss();
        int value = activity.slideshowDurations.getValue(which);
        AppSettings.slideshowDelay.setValue(value);
    }
}
