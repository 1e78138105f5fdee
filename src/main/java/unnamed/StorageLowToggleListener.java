/*
 * Click handler that only inverts the checked state of the CommonSettingsView it holds. Modes 0
 * and 1 do the same thing and write no setting.
 */
package unnamed;

import android.view.View;

import com.draroza.base.view.CommonSettingsView;

public final class StorageLowToggleListener implements View.OnClickListener {
    public final int mode;
    public final Object view;

    public StorageLowToggleListener(int mode, Object view) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void onClick(View view) {
        // Any mode other than 0 or 1 throws a NullPointerException through throw null.
        switch (this.mode) {
            default: {
                throw null;
            }
            case 0: {
                ((CommonSettingsView) this.view).setChecked(!((CommonSettingsView) this.view).isChecked());
                return;
            }
            case 1:
        }
        ((CommonSettingsView) this.view).setChecked(!((CommonSettingsView) this.view).isChecked());
    }
}
