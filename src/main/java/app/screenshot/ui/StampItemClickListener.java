/*
 * Applies a stamp picked in the stamp dialog. The dialog is closed, the canvas switches to stamp
 * mode with the chosen image, the auto-increment choice is taken from the checkbox and the stamp
 * tool is selected.
 */
package app.screenshot.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.android.graphics.CanvasView;
import com.draroza.screenshot.activity.DrawingActivity;

import androidx.appcompat.app.AlertDialog;

public class StampItemClickListener implements AdapterView.OnItemClickListener {
    public final DrawingActivity activity;
    public final AlertDialog dialog;
    public final CheckBox checkBox;

    public StampItemClickListener(DrawingActivity activity, AlertDialog dialog, CheckBox checkBox) {
        this.activity = activity;
        this.dialog = dialog;
        this.checkBox = checkBox;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            // ignored
        }
        // The list position indexes DrawingActivity.stampIds, so the list must show stamps in that
        // same order.
        int stampId = DrawingActivity.stampIds.get(position);
        boolean autoIncrement = checkBox.isChecked();
        activity.canvasView.setMode(CanvasView.Mode.STAMP);
        activity.canvasView.setStampResourceId(stampId);
        activity.settings.autoIncrement = autoIncrement;

        activity.selectView(activity.stampView);
    }
}
