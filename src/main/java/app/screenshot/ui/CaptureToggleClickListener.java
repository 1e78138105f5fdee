/*
 * Starts or stops the capture service from the main screen. A running service is stopped, the
 * button shows it as stopped and the user's start choice is cleared. Otherwise capture starts only
 * once storage permissions are granted. Each click also marks the beginner guide as seen.
 */
package app.screenshot.ui;

import android.content.Intent;
import android.view.View;

import com.draroza.screenshot.activity.MainActivity;
import com.draroza.screenshot.service.CaptureService;

import app.permission.PermissionUtils;
import app.screenshot.AppSettings;
import app.control.CaptureConnection;

public class CaptureToggleClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public CaptureToggleClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.keepOpen = true;
        boolean running = CaptureService.running;
        if (running) {
            CaptureConnection connection = activity.serviceConnection;
            Intent intent = new Intent(connection.context, CaptureService.class);
            connection.context.stopService(intent);
            // running is true in this branch, so this passes false.
            activity.updateServiceButton(!running);
            AppSettings.userStartedService.setValue(false);
        } else {
            // Request code 103 identifies this permission request; a false result skips
            // startCapture here.
            if (PermissionUtils.requestPermissions(
                    activity, PermissionUtils.storagePermissions, 103)) {
                // Have permission. Go ahead do the next.
                activity.startCapture();
            }
        }
        if (AppSettings.guideForBeginnerFlag.getValue() == 0) {
            AppSettings.guideForBeginnerFlag.setValue(1);
        }
    }
}
