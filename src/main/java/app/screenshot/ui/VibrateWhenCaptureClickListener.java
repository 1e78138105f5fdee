/*
 * Each tap flips the vibrate-on-capture checkbox and stores the new state in
 * AppSettings.vibrateWhenCapture.
 */
package app.screenshot.ui;

import android.view.View;

import com.draroza.screenshot.activity.MainActivity;

import app.screenshot.AppSettings;

public class VibrateWhenCaptureClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public VibrateWhenCaptureClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The new value comes from the checkbox, not the stored setting, so the box and the
        // setting change together.
        boolean newValue = !activity.vibrateWhenCaptureView.isChecked();
        activity.vibrateWhenCaptureView.setChecked(newValue);
        AppSettings.vibrateWhenCapture.setValue(newValue);
    }
}
