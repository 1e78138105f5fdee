/*
 * Voice assistant session that turns an assist request into a screenshot. When the system supplies
 * a screenshot, onHandleScreenshot saves it or hands it to a confirmation activity; otherwise
 * onShow queues a delayed capture through CaptureManager. The handled flag keeps a session that
 * has already acted from acting again on a later screenshot callback, and every path finishes the
 * session.
 */
package app.control;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;

import com.draroza.screenshot.activity.TaskScreenshotActivity;

import app.capture.CaptureConfig;
import app.capture.CaptureManager;
import app.capture.CaptureTrigger;
import app.capture.SaveImageTask;
import app.screenshot.AppSettings;
import app.util2.AppUtils;

public class VoiceScreenshotSession
        extends VoiceInteractionSession
{
    public boolean handled;

    public VoiceScreenshotSession(Context context)
    {
        super(context);
    }

    public final void notifyAndFinish()
    {
        // Queues a capture with a 2000 ms delayMs and ends the session at once; handled is set
        // first so a later screenshot callback is ignored.
        CaptureConfig config = new CaptureConfig(CaptureTrigger.NOTIFICATION);
        config.delayMs = 2000;
        CaptureManager.getInstance(getContext()).beginRequest(config);
        handled = true;
        finish();
    }

    @Override
    public void onHandleScreenshot(Bitmap bitmap)
    {
        super.onHandleScreenshot(bitmap);

        // The session already finished through another path, so the late bitmap is dropped.
        if (handled) {
            return;
        }

        /*
         * here we only handle the screenshot
         */
        if (launchTaskScreenshot(bitmap)) return;

        // A supplied bitmap is saved in the background under the OVERLAY trigger; a null one means
        // the system gave no screenshot, so a delayed capture is queued instead.
        if (bitmap != null) {
            new SaveImageTask(getContext(), new CaptureConfig(CaptureTrigger.OVERLAY), bitmap)
                    .execute(new Void[]{null});
            AppUtils.vibrateOnCapture(getContext());
            finish();
        } else {
            notifyAndFinish();
        }
    }

    @Override
    public void onShow(final Bundle args, final int showFlags)
    {
        super.onShow(args, showFlags);

        /*
         * here we only handle the voice interaction
         *
         * wait for onHandleScreenshot to be called
         */
        if ((showFlags & VoiceInteractionSession.SHOW_WITH_SCREENSHOT) > 0) {
            return;
        }

        // Passing null opens the confirmation activity without a bitmap.
        if (launchTaskScreenshot(null)) return;

        /*
         * else we need to take screenshot anyhow
         */
        notifyAndFinish();
    }

    /**
     * show floating screenshot dialog if necessary
     *
     * @param screenshot bitmap to shown on floating dialog
     * @return true if handled
     */
    public final boolean launchTaskScreenshot(Bitmap screenshot)
    {
        // The bitmap goes through a static field rather than the intent; NEW_TASK lets the
        // activity start from this non-activity context.
        if (AppSettings.showConfirmWhenHardwareShortcut.getValue()) {
            TaskScreenshotActivity.pendingScreenshot = screenshot;
            getContext().startActivity(new Intent(getContext(), TaskScreenshotActivity.class)
                    .putExtra("showConfirm", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            handled = true;
            finish();
            return true;
        }
        return false;
    }
}
