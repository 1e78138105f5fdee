/*
 * Opens a message dialog titled with the open-source licences string when its view is tapped. The
 * activity supplies both the context and the two string resources.
 */
package app.screenshot.ui;

import android.view.View;

import com.draroza.screenshot.activity.MainActivity;
import com.draroza.screenshottouch.R;

import app.ui.dialog.Dialogs;

/**
 * Shows the licences of the libraries the app ships.
 */
public class LicensesClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public LicensesClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Dialogs.showMessageWithTitle(activity.context, activity.getString(R.string.open_source_licenses),
                activity.getString(R.string.open_source_licenses_text), null);
    }
}
