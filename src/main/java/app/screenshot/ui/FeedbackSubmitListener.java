package app.screenshot.ui;

import android.app.Dialog;

import com.draroza.screenshot.activity.MainActivity;
import com.draroza.screenshottouch.R;

import app.task.CallbackAdapter;
import app.ui.DeviceUtil;
import app.ui.dialog.InputDialog;
import app.util2.AppUtils;

/**
 * The promotion key dialog: the key goes to the backend, and only its acceptance stores it
 * (DeviceUtil). A refused key keeps the dialog open.
 */
public class FeedbackSubmitListener implements InputDialog.OnDialogInputListener {
    public final MainActivity activity;

    public FeedbackSubmitListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm(final Dialog dialog, String value) {
        DeviceUtil.execute(value.trim(), new CallbackAdapter<String>() {
            @Override
            public void deliverResult(String answer) {
                dialog.dismiss();
                AppUtils.showToastResource(R.string.promotion_key_accepted);
            }

            @Override
            public void deliverError(Exception e) {
                AppUtils.showToastResource(R.string.promotion_key_refused);
            }
        });
    }
}
