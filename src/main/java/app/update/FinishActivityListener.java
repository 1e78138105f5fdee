package app.update;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * "Close" on the forced-update alert: the app can't be used below the minimum version.
 */
public class FinishActivityListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public FinishActivityListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
