/*
 * Opens a one-line input dialog prefilled with the current filename prefix. On confirmation it
 * stores the sanitized, trimmed value and shows it on the main screen.
 */
package app.screenshot.ui;

import android.view.View;

import com.draroza.screenshot.activity.MainActivity;
import com.draroza.screenshottouch.R;

import app.ui.dialog.InputDialog;
import app.ui.FileUtils;
import app.screenshot.AppSettings;

public class FilenamePrefixClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public FilenamePrefixClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        InputDialog dialog = new InputDialog(activity.context);
        dialog.setTitle(R.string.filename_prefix);
        dialog.maxLines = 1;
        dialog.text = AppSettings.filenamePrefix.getValue();
        // An empty prefix is accepted, so the prefix can be cleared.
        dialog.allowEmpty = true;
        dialog.onValueListener = new InputDialog.OnValueListener() {
            @Override
            public void onValue(String value) {
                // Trimming runs after sanitizing, so leading or trailing spaces never reach the
                // stored prefix.
                value = FileUtils.sanitizeFileName(value).trim();
                AppSettings.filenamePrefix.setValue(value);
                activity.updateFilenamePrefix(value);
            }
        };
        dialog.show();
    }
}
