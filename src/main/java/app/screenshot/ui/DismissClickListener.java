/*
 * Closes the given alert dialog when a view is clicked.
 */
package app.screenshot.ui;

import android.view.View;

import com.draroza.screenshot.activity.DrawingActivity;

import androidx.appcompat.app.AlertDialog;

public class DismissClickListener implements View.OnClickListener {
    public final DrawingActivity activity;
    public final AlertDialog dialog;

    public DismissClickListener(DrawingActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        try {
            // Any exception from dismiss is swallowed, so the click then simply has no effect.
            dialog.dismiss();
        } catch (Exception e) {
            // ignored
        }
    }
}
