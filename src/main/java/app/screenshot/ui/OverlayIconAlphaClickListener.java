/*
 * Lets the user pick the floating icon's opacity from fixed percentages. The chosen percentage is
 * stored and shown on its row. If the capture service is connected, the overlay is unpaused and
 * refreshed so the change shows at once; otherwise only the setting changes.
 */
package app.screenshot.ui;

import android.content.DialogInterface;
import android.view.View;

import com.draroza.screenshot.activity.MainActivity;
import com.draroza.screenshot.service.CaptureService;
import com.draroza.screenshottouch.R;

import app.ui.dialog.Dialogs;
import app.screenshot.AppSettings;

public class OverlayIconAlphaClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public OverlayIconAlphaClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Six labels from 100% down to 15%, so the stored value is one of 100, 90, 70, 50, 30 or
        // 15.
        final String[] alphaLabels = {"100%", "90%", "70%", "50%", "30%", "15%"};
        Dialogs.showItems(activity.context, activity.getString(R.string.overlay_icon_alpha),
                alphaLabels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = alphaLabels[which];
                        // value example is "90%". Strip "%" symbol
                        value = value.substring(0, value.length() - 1);
                        // Example: "70%" becomes "70" and 70 is stored: the percentage, not the
                        // list position.
                        int percent = Integer.valueOf(value);
                        AppSettings.iconAlpha.setValue(percent);
                        activity.overlayIconAlphaView.setValueText(value + "%");

                        CaptureService service = activity.serviceConnection.service;
                        // A null service skips the refresh; the stored value is kept either way.
                        if (service != null) {
                            AppSettings.overlayPaused.setValue(false);
                            service.refreshOverlay();
                        }
                    }
                });
    }
}
