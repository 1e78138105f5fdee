package app.screenshot.ui;

import android.view.View;

import com.draroza.screenshot.activity.MainActivity;
import com.draroza.screenshot.service.CaptureService;

import app.screenshot.AppSettings;

public class ShakeCaptureClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public ShakeCaptureClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        boolean newValue = !activity.captureByShakingView.isChecked();
        activity.captureByShakingView.setChecked(newValue);
        AppSettings.captureByShaking.setValue(newValue);

        // A bound service starts or stops listening at once; otherwise it reads the setting when
        // it starts.
        CaptureService service = activity.serviceConnection.service;
        if (service != null) {
            service.updateShakeSensor();
        }
        // The sensitivity row follows the checkbox.
        activity.updateDependentVisibility(activity.captureByShakingView);
    }
}
