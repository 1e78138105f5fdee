package app.core.screenshot.ui;

import android.content.DialogInterface;

import com.draroza.screenshot.activity.MainActivity;
import com.draroza.screenshottouch.R;

import app.screenshot.AppSettings;
import app.util2.AppUtils;

/**
 * "OK" on the rate prompt: it is not shown again, and the app's store page opens.
 */
public class RatePromptConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public RatePromptConfirmListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppSettings.appRatingDialogShown.setValue(true);
        if (!AppUtils.openMarket(activity)) {
            AppUtils.showToastResource(R.string.activity_not_found_message);
        }
    }
}
