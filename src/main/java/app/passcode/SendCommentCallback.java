package app.passcode;

import android.app.Dialog;

import app.base.StringRes;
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
    public void onSuccess(Object socketResponse) {
        // The response must be a String or this cast throws.
        String response = (String) socketResponse;
        activity.commentInput.setText("");
        AppUtils.showToastResource(StringRes.thank_you);
        // Dismiss errors are swallowed so the activity still finishes.
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
        }
        activity.finish();
    }

    @Override
    public void deliverError(Exception error) {
        // On failure the typed comment is kept and the activity stays open.
        AppUtils.showToastResource(StringRes.error_network);
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
        }
    }
}
