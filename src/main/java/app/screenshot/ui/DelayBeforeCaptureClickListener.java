/*
 * Lets the user choose the delay before a capture from a single-choice dialog, with the current
 * AppSettings.delayBeforeCapture value preselected. A pick stores the chosen option's value, shows
 * its label in the settings row and dismisses the dialog.
 */
package app.screenshot.ui;

import android.content.DialogInterface;
import android.view.View;

import com.draroza.screenshot.activity.MainActivity;
import com.draroza.screenshottouch.R;

import app.screenshot.AppSettings;
import app.ui.dialog.ChoiceItems;
import app.ui.dialog.Dialogs;

public class DelayBeforeCaptureClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public DelayBeforeCaptureClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The options are read from the activity each time the row is tapped.
        final ChoiceItems options = activity.delayOptions;
        Dialogs.showSingleChoice(activity.context, activity.getString(R.string.delay_before_capture), options.getItems(),
                options.indexOfValue(AppSettings.delayBeforeCapture.getValue()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The stored value is the delay in milliseconds, not the list position.
                        int delay = options.getValue(which);
                        AppSettings.delayBeforeCapture.setValue(delay);
                        // The row text is looked up from the saved value, so it always matches
                        // what was stored.
                        activity.delayBeforeCaptureView.setValueText(options.getLabelForValue(delay));
                        // The dialog closes only after the setting and the row text are both
                        // updated.
                        dialog.dismiss();
                    }
                });
    }
}
