/*
 * Click handler for settings switches. Each mode flips the checked state of the CommonSettingsView
 * held in view and saves the new value to one AppSettings flag. It then has the
 * StatusIconController in target refresh its notification. The constructor takes target before
 * view.
 */
package unnamed;

import android.view.View;

import com.draroza.base.view.CommonSettingsView;

import app.screenshot.AppSettings;
import app.core.screenshot.ui.main.StatusIconController;

public final class SettingsToggleListener implements View.OnClickListener {
    public final int mode;
    public final Object view;
    public final Object target;

    public SettingsToggleListener(int mode, Object target, Object view) {
        this.mode = mode;
        this.target = target;
        this.view = view;
    }

    @Override
    public final void onClick(View view) {
        // Modes outside 0 to 3 hit throw null and fail with a NullPointerException.
        switch (this.mode) {
            default: {
                throw null;
            }
            case 0: {
                // The new value comes from the view's checked state, not the stored flag. If the
                // two disagree, the view's inverse is what gets saved.
                boolean bl = !((CommonSettingsView) this.view).isChecked();
                ((CommonSettingsView) this.view).setChecked(bl);
                AppSettings.showGalleryButton.setValue(bl);
                ((StatusIconController) this.target).sendNotificationUpdate();
                return;
            }
            case 1: {
                boolean bl = !((CommonSettingsView) this.view).isChecked();
                AppSettings.enableRecordingScreen.setValue(bl);
                ((CommonSettingsView) this.view).setChecked(bl);
                ((StatusIconController) this.target).sendNotificationUpdate();
                return;
            }
            case 2: {
                boolean bl = !((CommonSettingsView) this.view).isChecked();
                AppSettings.showButtonText.setValue(bl);
                ((CommonSettingsView) this.view).setChecked(bl);
                ((StatusIconController) this.target).sendNotificationUpdate();
                return;
            }
            // Mode 3 falls out of the switch to the shared tail below, which toggles the
            // folder-button flag.
            case 3:
        }
        boolean bl = !((CommonSettingsView) this.view).isChecked();
        AppSettings.showFolderButton.setValue(bl);
        ((CommonSettingsView) this.view).setChecked(bl);
        ((StatusIconController) this.target).sendNotificationUpdate();
    }
}
