/*
 * Reaches TaskScreenshotActivity through an ACTION_ASSIST intent resolved within the app's own
 * package, with the confirm-on-hardware-shortcut setting on, and checks its confirm dialog: the
 * positive button requests a capture delayed by 500 ms and finishes, and the negative button
 * requests nothing and finishes. Static capture state and pendingScreenshot are cleared before
 * each test.
 */
package com.draroza.screenshot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import com.draroza.screenshot.service.CaptureService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.capture.CaptureManager;
import app.screenshot.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class TaskScreenshotActivityTest {
    private TaskScreenshotActivity activity;

    @Before
    public void reset() {
        CaptureManager.instance = null;
        CaptureService.running = false;
        TaskScreenshotActivity.pendingScreenshot = null;
    }

    /** Starts the activity the assist key reaches, with the confirm dialog on. */
    private AlertDialog openConfirm() {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings.showConfirmWhenHardwareShortcut.setValue(true);
        Intent assist = new Intent(Intent.ACTION_ASSIST).setPackage(app.getPackageName());
        // The class name comes from the activity declared for the assist action, and the cast then
        // requires that it is TaskScreenshotActivity.
        ResolveInfo info = app.getPackageManager().resolveActivity(assist, 0);
        activity = (TaskScreenshotActivity) Robolectric.buildActivity(TaskScreenshotActivity.class,
                assist.setClassName(app, info.activityInfo.name)).setup().get();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void captureButtonCapturesAfterHalfASecond() {
        openConfirm().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs work posted by the click before the request is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(500, CaptureManager.instance.request.delayMs);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelCapturesNothing() {
        AlertDialog dialog = openConfirm();
        assertEquals("Cancel(9)", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The instance stays at the null set in reset, so no request was made.
        assertNull(CaptureManager.instance);
        assertTrue(activity.isFinishing());
    }
}
