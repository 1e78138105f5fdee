/*
 * Shows the result of a test request in a message dialog, with the device's hasPromotionKey flag
 * appended, or the error's message on failure.
 */
package app.passcode;

import app.task.CallbackAdapter;
import app.ui.DeviceUtil;
import app.ui.dialog.Dialogs;

import com.draroza.base.activity.TestActivity;

public class TestInfoCallback extends CallbackAdapter {
    public final TestActivity activity;

    public TestInfoCallback(TestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void deliverResult(Object response) {
        // The response must be a String or this cast throws ClassCastException.
        final String info = (String) response;
        Dialogs.showMessage(TestActivity.contextForPromotion(activity), info + "\nhasPromotionKey=" + DeviceUtil.hasPromotionKey());
    }

    @Override
    public void deliverError(Exception e) {
        Dialogs.showMessage(TestActivity.contextForLogging(activity), e.getMessage());
    }
}
