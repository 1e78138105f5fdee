/*
 * Uses the activity only to reach the input method service, and the EditText only for its window
 * token, which tells hideSoftInputFromWindow which keyboard to close.
 */
package app.passcode;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.draroza.base.activity.DatabaseViewerActivity;

/**
 * Hides the keyboard of the search dialog's keyword field when the dialog goes away.
 */
public class KeyboardHideListener implements DialogInterface.OnDismissListener {
    public final DatabaseViewerActivity activity;
    public final EditText editText;

    public KeyboardHideListener(DatabaseViewerActivity activity, EditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null; then nothing is hidden.
        if (imm != null) {
            // A flags value of 0 adds no extra hide conditions.
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
}
