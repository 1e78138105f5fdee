package app.screenshot;

import android.view.Gravity;

import app.util2.AppUtils;

/**
 * Shows a long toast with the given text when run (the low storage warning posts it).
 */
public class ShowToastRunnable implements Runnable {
    public final String text;

    public ShowToastRunnable(String text) {
        this.text = text;
    }

    @Override
    public void run() {
        AppUtils.showToast(text, true, Gravity.NO_GRAVITY);
    }
}
