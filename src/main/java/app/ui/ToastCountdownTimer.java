package app.ui;

import android.os.CountDownTimer;
import android.widget.Toast;

/**
 * Cuts a toast short: the toast is cancelled when the countdown ends.
 */
public class ToastCountdownTimer extends CountDownTimer {
    public final Toast toast;

    public ToastCountdownTimer(int millis, int interval, Toast toast) {
        super(millis, interval);
        this.toast = toast;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        toast.cancel();
    }
}
