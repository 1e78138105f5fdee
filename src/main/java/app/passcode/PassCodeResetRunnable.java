/*
 * Puts the passcode screen back to its first-entry state when run, on the activity it was given:
 * it leaves confirm mode, zeroes the digit count and restores the first prompt.
 */
package app.passcode;

import com.draroza.screenshottouch.R;

import android.widget.ImageView;

import com.draroza.base.activity.PassCodeActivity;

/**
 * Lock mode, when the repeat differs: starts over from the first entry.
 */
public class PassCodeResetRunnable implements Runnable {
    public final PassCodeActivity activity;

    public PassCodeResetRunnable(PassCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.confirming = false;
        activity.digitCount = 0;
        activity.subTitleView.setText(R.string.passcode_enter_a_passcode);
        // Every indicator dot is emptied too, so the dots match the zeroed digit count.
        for (ImageView dot : activity.dotViews) {
            dot.setImageResource(PassCodeActivity.ICON_DOT_EMPTY);
        }
    }
}
