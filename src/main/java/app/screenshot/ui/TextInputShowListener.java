/*
 * When the text dialog appears, asks for the soft keyboard for its edit text and places the cursor
 * after any existing text.
 */
package app.screenshot.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.draroza.screenshot.activity.DrawingActivity;

public class TextInputShowListener implements DialogInterface.OnShowListener {
    public final DrawingActivity activity;
    public final EditText editText;

    public TextInputShowListener(DrawingActivity activity, EditText editText) {
        this.activity = activity;
        this.editText = editText;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        InputMethodManager keyboard = (InputMethodManager)activity.context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Called from onShow, so the edit text is on screen when the keyboard is requested;
        // SHOW_IMPLICIT marks the request as not made explicitly by the user.
        keyboard.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        // move cursor to last
        editText.setSelection(editText.getText().length());
    }
}
