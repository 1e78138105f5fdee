package app.screenshot;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Finishes the activity when the dialog button is pressed.
 */
public class CloseActivityDialogListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public CloseActivityDialogListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
