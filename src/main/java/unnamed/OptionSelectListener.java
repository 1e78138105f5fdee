/*
 * Click handler that sets the control notification type to a value chosen by the mode fixed at
 * construction. It then has the StatusIconController held in target push an updated notification.
 */
package unnamed;

import android.view.View;

import app.permission.PermissionUtils;
import app.screenshot.AppSettings;
import app.core.screenshot.ui.main.StatusIconController;

public final class OptionSelectListener implements View.OnClickListener {
    public final int mode;
    public final Object target;

    public OptionSelectListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Only modes 0 to 2 are handled; any other value reaches throw null, which raises a
        // NullPointerException on every click.
        switch (this.mode) {
            default: {
                throw null;
            }
            case 0: {
                AppSettings.controlNotificationType.setValue(1);
                ((StatusIconController) this.target).sendNotificationUpdate();
                // 107 is the permission request code
                PermissionUtils.requestPermissions(((StatusIconController) this.target).activity, PermissionUtils.storagePermissions, 107);
                return;
            }
            case 1: {
                AppSettings.controlNotificationType.setValue(0);
                ((StatusIconController) this.target).sendNotificationUpdate();
                return;
            }
            // Mode 2 breaks out of the switch and falls to the lines below, which store type 2.
            case 2:
        }
        AppSettings.controlNotificationType.setValue(2);
        ((StatusIconController) this.target).sendNotificationUpdate();
    }
}
