package app.passcode;

import android.widget.ImageView;

import app.base.StringRes;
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
        // A null passcode throws here. A match finishes the activity, and in Unlock mode the
        // stored passcode is cleared first.
        if (passcode.equals(AppConfig.userPasscode.get())) {
            if (activity.mode == PassCodeMode.Unlock) {
                // Turn the passcode off
                AppConfig.enabledPasscode.set(AppUtils.toBoolean(""));
                AppConfig.userPasscode.setString("");
            }
            activity.finish();
        } else {
            activity.infoView.setText(StringRes.passcode_invalid_passcode);
            // On a mismatch, entry restarts from the first digit and every dot is blanked.
            activity.index = 0;
            for (ImageView dot : activity.dots) {
                dot.setImageResource(PassCodeActivity.emptyDotResId);
            }
        }
    }
}
