package app.screenshot.ui;

import android.view.View;

import com.draroza.screenshot.activity.MainActivity;
import com.draroza.screenshottouch.R;

import app.util2.AppUtils;

/**
 * The app rating row: opens the app's page in the store, as the menu's rating item does.
 */
public class RateAppClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public RateAppClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (!AppUtils.openMarket(activity)) {
            AppUtils.showToastResource(R.string.activity_not_found_message);
        }
    }
}
