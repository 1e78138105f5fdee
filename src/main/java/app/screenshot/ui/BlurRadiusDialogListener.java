/*
 * Applies a blur radius picked from a dialog list by mapping the position through the activity's
 * blur options, then updating the canvas and the drawing settings and closing the dialog.
 */
package app.screenshot.ui;

import android.content.DialogInterface;

import com.draroza.screenshot.activity.DrawingActivity;

public class BlurRadiusDialogListener implements DialogInterface.OnClickListener {
    public final DrawingActivity activity;

    public BlurRadiusDialogListener(DrawingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int value = activity.blurRadiusOptions.getValue(which);
        activity.canvasView.setBlurRadius(value);
        activity.settings.blurRadius = value;
        dialog.dismiss();
    }
}
