/*
 * Lets the user pick the floating icon's size from the activity's size options, storing the mapped
 * value and showing the chosen label. A connected capture service has its overlay unpaused and
 * refreshed right away.
 */
package app.screenshot.ui;

import android.content.DialogInterface;
import android.view.View;

import com.draroza.screenshot.activity.MainActivity;
import com.draroza.screenshot.service.CaptureService;
import com.draroza.screenshottouch.R;

import app.ui.dialog.Dialogs;
import app.screenshot.AppSettings;

public class OverlayIconSizeClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public OverlayIconSizeClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Dialogs.showItems(activity.context, activity.getString(R.string.overlay_icon_size),
                activity.iconSizeOptions.getItems(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The stored value comes from iconSizeOptions.getValue(which), not from
                        // the list position itself.
                        AppSettings.iconSizeType.setValue(activity.iconSizeOptions.getValue(which));
                        // The label shown is the picked entry, taken by position from getItems().
                        activity.overlayIconSizeView.setValueText(activity.iconSizeOptions.getItems()[which]);

                        CaptureService service = activity.serviceConnection.service;
                        if (service != null) {
                            AppSettings.overlayPaused.setValue(false);
                            service.refreshOverlay();
                        }
                    }
                });
    }
}
