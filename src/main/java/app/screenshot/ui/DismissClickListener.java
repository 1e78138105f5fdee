package app.screenshot.ui;

import android.view.View;

import com.draroza.screenshot.activity.DrawingActivity;

import f.b.k.j_2;

public class DismissClickListener implements View.OnClickListener {
    public final DrawingActivity activity;
    public final j_2 dialog;

    public DismissClickListener(DrawingActivity activity, j_2 dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Any exception from dismiss is swallowed, so a tap on a dialog that can no longer be
        // dismissed does not crash.
        try {
            dialog.dismiss();
        } catch (Exception e) {
            // ignored
        }
    }
}
