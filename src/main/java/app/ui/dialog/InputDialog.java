/*
 * Configures and shows a single-field text prompt. Callers set the public fields and then call
 * show(), which inflates the layout, builds an AlertDialog placed at the top of the window, and
 * pre-fills the text, hint and line limit. title, message, text, hint and maxLines are read only
 * during show(). allowEmpty and both listeners are read on each OK tap, so later changes to them
 * still take effect.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.draroza.screenshottouch.R;

import app.task.AppHandlers;

import app.util2.AppUtils;

public class InputDialog {
    public final Context context;
    public String title;
    public String message;
    public String text;
    public String hint;
    public boolean allowEmpty = false;
    public int maxLines;
    public OnDialogInputListener onConfirmListener;
    public OnValueListener onValueListener;

    public InputDialog(Context context) {
        this.context = context;
    }

    /**
     * Returns this so calls can be chained before show().
     */
    public InputDialog setTitle(int titleId) {
        this.title = context.getString(titleId);
        return this;
    }


    public Dialog show() {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // The layout must contain an EditText with the id editText, which is looked up below.
        View textEntryView = layoutInflater.inflate(R.layout.input_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(textEntryView)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null);

        if (AppUtils.isNotEmpty(title)) {
            builder.setTitle(title);
        }
        if (AppUtils.isNotEmpty(message)) {
            builder.setMessage(message);
        }
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setGravity(Gravity.TOP);

        final EditText editText = textEntryView.findViewById(R.id.editText);
        if (AppUtils.isNotEmpty(text)) {
            editText.setText(text);
        }

        // the hint is set only when it has a non-whitespace character
        boolean blankHint = true;
        if (hint != null) {
            for (int i = 0; i < hint.length(); i++) {
                if (!Character.isWhitespace(hint.charAt(i))) {
                    blankHint = false;
                    break;
                }
            }
        }
        if (!blankHint) {
            editText.setHint(hint);
        }
        // A maxLines value of 0 (the field default) or less leaves the layout's own line settings.
        // A value of 1 makes the field single-line, while 3 allows wrapping up to three lines.
        if (maxLines > 0) {
            // setSingleLine(false) resets the maximum, so the limit is applied after it.
            editText.setSingleLine(maxLines == 1);
            editText.setMaxLines(maxLines);
        }

        dialog.setCanceledOnTouchOutside(true);

        //Need to make some delay for showing soft keyboard
        AppHandlers.postDelayed(() -> {
            // Both conditions are checked because after 100 ms the dialog may already be dismissed
            // or focus may have moved; the cursor is then placed after any pre-filled text.
            if (dialog.isShowing() && editText.hasFocus()) {
                InputMethodManager keyboard = (InputMethodManager)
                        context.getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                editText.setSelection(editText.getText().length());
            }
        }, 100L);

        // Focus is requested before showing so the delayed keyboard check finds it.
        editText.requestFocus();
        // getButton returns the buttons only after the dialog is shown, so their listeners are
        // replaced after this call.
        dialog.show();

        // override positive button so not auto dismiss.
        dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = editText.getText().toString();
                // TextUtils.isEmpty rejects only a zero-length string, so "  " passes; on
                // rejection a toast appears and the dialog stays open.
                if (!allowEmpty && TextUtils.isEmpty(value)) {
                    AppUtils.showToastResource(R.string.input_value_empty);
                } else {
                    // onConfirmListener takes precedence and must dismiss the dialog itself.
                    // onValueListener is called and then the dialog is dismissed. With neither
                    // set, OK just dismisses.
                    if (onConfirmListener != null) {
                        onConfirmListener.onConfirm(dialog, value);
                    } else if (onValueListener != null) {
                        onValueListener.onValue(value);
                        dialog.dismiss();
                    } else {
                        dialog.dismiss();
                    }
                }
            }
        });

        dialog.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        return dialog;
    }

    public interface OnDialogInputListener {
        void onConfirm(Dialog dialog, String value);
    }

    public interface OnValueListener {
        void onValue(String value);
    }
}
