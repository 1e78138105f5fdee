/*
 * Shows a single-choice list of JPEG quality percentages with the stored quality preselected, and
 * stores the chosen percentage as an integer. The dialog title is taken from the quality row's
 * subject text.
 */
package app.screenshot.ui;

import android.content.DialogInterface;
import android.view.View;

import com.draroza.screenshot.activity.MainActivity;

import app.ui.dialog.Dialogs;
import app.screenshot.AppSettings;

public class ImageQualityClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public ImageQualityClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        final String[] qualities = new String[]{"100%", "90%", "70%", "50%", "30%", "20%", "15%", "10%", "5%"};

        int currentQuality = AppSettings.jpegFileQuality.getValue();
        // Stays -1 when the stored quality matches none of the labels, and -1 is then passed as
        // the checked position.
        int currentQualityPos = -1;
        for (int i = 0; i < qualities.length; i++) {
            String text = qualities[i];
            // Each label loses its trailing % before parsing; for example, a stored 70 matches
            // "70%" at position 2.
            int value = Integer.valueOf(text.substring(0, text.length() - 1));
            if (value == currentQuality) {
                currentQualityPos = i;
                break;
            }
        }

        Dialogs.showSingleChoice(activity.context, activity.imageFileQualityView.getSubjectTextView().getText().toString(),
                qualities, currentQualityPos, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = qualities[which];
                        // value example is "90%". Strip "%" symbol
                        value = value.substring(0, value.length() - 1);
                        int percent = Integer.valueOf(value);
                        AppSettings.jpegFileQuality.setValue(percent);
                        // The label is rebuilt from the parsed digits, so it reads the same as the
                        // chosen entry.
                        activity.imageFileQualityView.setValueText(value + "%");
                        dialog.dismiss();
                    }
                });
    }
}
