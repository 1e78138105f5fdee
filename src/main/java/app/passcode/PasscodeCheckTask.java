/*
 * Checks a typed passcode against the stored one for a PassCodeActivity: a match closes the
 * screen, a miss shows an error and clears the entry.
 */
package app.passcode;

import com.draroza.screenshottouch.R;

import android.widget.ImageView;

import app.setting.AppConfig;
import app.util2.AppUtils;

import com.draroza.base.activity.PassCodeActivity;

public class PasscodeCheckTask implements Runnable {
    public final PassCodeActivity activity;
    public final String passcode;

    public PasscodeCheckTask(PassCodeActivity activity, String passcode) {
        this.activity = activity;
        this.passcode = passcode;
    }

    @Override
    public void run() {
        // passcode must be non-null, since equals is called on it.
        if (passcode.equals(AppConfig.userPasscode.getValue())) {
            if (activity.mode == PassCodeMode.Unlock) {
                // Turn the passcode off
                AppConfig.enabledPasscode.setValue(false);
                AppConfig.userPasscode.setValue("");
            }
            activity.finish();
        } else {
            activity.subTitleView.setText(R.string.passcode_invalid_passcode);
            // Resetting digitCount and emptying every dot lets the user start a fresh attempt;
            // this touches views, so it has to run on the UI thread.
            activity.digitCount = 0;
            for (ImageView dot : activity.dotViews) {
                dot.setImageResource(PassCodeActivity.ICON_DOT_EMPTY);
            }
        }
    }
}
