package app.screenshot.ui;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.draroza.screenshot.activity.WebBrowserActivity;

/**
 * The GO key of the browser's address bar: loads the typed address and hides the keyboard.
 */
public class UrlEditorActionListener implements TextView.OnEditorActionListener {
    public final WebBrowserActivity activity;

    public UrlEditorActionListener(WebBrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_GO) {
            return false;
        }
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);
        // The typed text goes the same way as a shared one: a missing scheme becomes http://.
        activity.loadUrlFromIntent(new Intent().putExtra(Intent.EXTRA_TEXT, v.getText().toString()));
        return true;
    }
}
