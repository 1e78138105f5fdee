package app.ui.dialog;

import android.content.DialogInterface;

/**
 * Click listener of the toast preview duration dialog: hands the chosen duration to the listener
 * and closes the dialog.
 */
public class ToastDurationClickListener implements DialogInterface.OnClickListener {
    public final ChoiceItems choiceItems;
    public final ChoiceItems.ChoiceListener listener;

    public ToastDurationClickListener(ChoiceItems choiceItems, ChoiceItems.ChoiceListener listener) {
        this.choiceItems = choiceItems;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.onChoiceSelected(choiceItems.getValue(which));
        dialog.dismiss();
    }
}
