package app.ui;

import app.util2.AppUtils;

/**
 * Shows a toast when run; AppUtils.showToast posts it to the main thread from other threads.
 */
public class ToastTask implements Runnable {
    public final String message;
    public final boolean longDuration;
    public final int gravity;

    public ToastTask(String message, boolean longDuration, int gravity) {
        this.message = message;
        this.longDuration = longDuration;
        this.gravity = gravity;
    }

    @Override
    public void run() {
        AppUtils.showToast(message, longDuration, gravity);
    }
}
