/*
 * Opens a single-choice dialog for the action after a capture, with the stored
 * AppSettings.actionAfterCapture value preselected. Picking an item stores that item's value,
 * shows its label in the settings row, refreshes the rows that depend on this setting and closes
 * the dialog. The options come from the activity's afterCaptureOptions, so the list, its values
 * and its labels all have one source.
 */
package app.screenshot.ui;

import android.content.DialogInterface;
import android.view.View;

import com.draroza.screenshot.activity.MainActivity;
import com.draroza.screenshottouch.R;

import app.screenshot.AppSettings;
import app.ui.dialog.ChoiceItems;
import app.ui.dialog.Dialogs;

public class ActionAfterCaptureClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public ActionAfterCaptureClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        final ChoiceItems options = activity.afterCaptureOptions;
        Dialogs.showSingleChoice(activity.context, activity.getString(R.string.action_after_capture), options.getItems(),
                options.indexOfValue(AppSettings.actionAfterCapture.getValue()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tapped position is turned into the option's value before it is
                        // stored. The row text is then looked up from that value, not from the
                        // position.
                        int action = options.getValue(which);
                        AppSettings.actionAfterCapture.setValue(action);
                        activity.actionAfterCaptureView.setValueText(options.getLabelForValue(action));
                        // The toast duration row is shown only for the toast preview.
                        activity.updateDependentVisibility(activity.actionAfterCaptureView);
                        dialog.dismiss();
                    }
                });
    }
}
