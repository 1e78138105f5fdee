package app.screenshot.ui;

import android.content.DialogInterface;

import com.draroza.screenshot.activity.CropImageActivity;

/**
 * Positive button of the save confirm: it overwrites the original file.
 */
public class CropOverwriteListener implements DialogInterface.OnClickListener {
    public final CropImageActivity activity;

    public CropOverwriteListener(CropImageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.saveImage(null);
    }
}
