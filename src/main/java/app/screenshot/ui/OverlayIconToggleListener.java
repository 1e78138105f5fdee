/*
 * Flips the show-floating-icon preference, stores it and applies it to a connected capture
 * service, either showing the existing overlay view or hiding the overlay. Without a connection
 * only the preference and the checkbox change.
 */
package app.screenshot.ui;

import app.util2.AppUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.draroza.screenshot.activity.MainActivity;
import com.draroza.screenshot.service.CaptureService;
import com.draroza.screenshottouch.R;

import app.screenshot.AppSettings;

public class OverlayIconToggleListener implements View.OnClickListener {
    public final MainActivity activity;

    public OverlayIconToggleListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Toggle preference
        boolean newValue = !activity.showOverlayIconView.isChecked();
        activity.showOverlayIconView.setChecked(newValue);
        // The preference is stored before the service is touched, so it is kept even when no
        // overlay view exists.
        AppSettings.showOverlayIcon.setValue(newValue);

        // And apply immediately
        CaptureService service = activity.serviceConnection.service;
        if (service != null) {
            if (newValue) {
                LinearLayout overlayView = service.overlayView;
                if (overlayView != null) {
                    overlayView.setVisibility(View.VISIBLE);
                } else {
                    // No overlay view to show
                    AppUtils.showToastResource(R.string.permission_need_overlay_draw);
                }
            } else {
                service.hideOverlay();
            }
        }
        // Runs whether or not a service is connected.
        activity.updateDependentVisibility(activity.showOverlayIconView);
    }
}
