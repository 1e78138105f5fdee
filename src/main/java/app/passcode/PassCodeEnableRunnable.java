package app.passcode;

import android.widget.ImageView;

import com.draroza.base.activity.PassCodeActivity;

/**
 * Lock mode, after the first entry: blanks the dots and takes the repeat.
 */
public class PassCodeEnableRunnable implements Runnable {
    public final PassCodeActivity activity;

    public PassCodeEnableRunnable(PassCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.confirming = true;
        for (ImageView dot : activity.dotViews) {
            dot.setImageResource(PassCodeActivity.ICON_DOT_EMPTY);
        }
    }
}
