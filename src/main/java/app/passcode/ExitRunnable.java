package app.passcode;

import android.app.Activity;

/**
 * Closes every screen of the task behind a Confirm passcode that was backed out of, so the
 * guarded screen never shows.
 */
public class ExitRunnable implements Runnable {
    public final Activity activity;

    public ExitRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finishAffinity();
    }
}
