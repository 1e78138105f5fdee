package app.screenshot.ui;

import android.view.View;

import com.draroza.screenshot.activity.WebBrowserActivity;

/**
 * Shows the page's address in the bar again once the bar loses focus, dropping unsent typing.
 */
public class UrlFocusChangeListener implements View.OnFocusChangeListener {
    public final WebBrowserActivity activity;

    public UrlFocusChangeListener(WebBrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            WebBrowserActivity.updateUrlBar(activity);
        }
    }
}
