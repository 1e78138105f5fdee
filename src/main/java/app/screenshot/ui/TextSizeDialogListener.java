/*
 * Applies a text size picked from a dialog list by mapping the position through the activity's
 * size options, then updating the canvas and the drawing settings and closing the dialog.
 */
package app.screenshot.ui;

import android.content.DialogInterface;

import com.draroza.screenshot.activity.DrawingActivity;

public class TextSizeDialogListener implements DialogInterface.OnClickListener {
    public final DrawingActivity activity;

    public TextSizeDialogListener(DrawingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int value = activity.textSizeOptions.getValue(which);
        activity.canvasView.setTextSize(value);
        activity.settings.textSize = value;
        dialog.dismiss();
    }
}
