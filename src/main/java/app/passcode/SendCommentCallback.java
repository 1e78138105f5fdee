/*
 * Handles the outcome of sending a comment from SendCommentActivity: success clears the input,
 * thanks the user and closes the screen; failure shows a network error and leaves the screen open
 * with the text intact.
 */
package app.passcode;

import com.draroza.screenshottouch.R;

import android.app.Dialog;

import app.task.CallbackAdapter;
import app.util2.AppUtils;

import com.draroza.base.activity.SendCommentActivity;

public class SendCommentCallback extends CallbackAdapter {
    public final SendCommentActivity activity;
    public final Dialog dialog;

    public SendCommentCallback(SendCommentActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void deliverResult(Object response) {
        activity.commentInput.setText("");
        AppUtils.showToastResource(R.string.thank_you);
        // A failed dismiss is ignored so the screen still finishes.
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
        }
        activity.finish();
    }

    @Override
    public void deliverError(Exception error) {
        AppUtils.showToastResource(R.string.error_network);
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
        }
    }
}
