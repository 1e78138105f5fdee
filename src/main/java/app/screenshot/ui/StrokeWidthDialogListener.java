/*
 * Applies a stroke width picked from a dialog list. The position is mapped through the activity's
 * width options, and the width is sent to the canvas and kept in the drawing settings before the
 * dialog closes.
 */
package app.screenshot.ui;

import android.content.DialogInterface;

import com.draroza.screenshot.activity.DrawingActivity;

public class StrokeWidthDialogListener implements DialogInterface.OnClickListener {
    public final DrawingActivity activity;

    public StrokeWidthDialogListener(DrawingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int width = activity.strokeWidthOptions.getValue(which);
        activity.canvasView.setPaintStrokeWidth(width);
        activity.settings.thickness = width;
        dialog.dismiss();
    }
}
