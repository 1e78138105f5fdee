/*
 * Checks that ShortcutReceiverActivity acts on each shortcut intent and finishes at once: start,
 * stop and start-stop start or stop CaptureService, the last according to CaptureService.running;
 * stop also clears AppSettings.userStartedService; a start without overlay permission opens
 * MainActivity with "auto_activate" instead of the service; and capture and recording shortcuts
 * leave a request in CaptureManager.instance. Each test resets the static capture state and grants
 * overlay permission first.
 */
package com.draroza.screenshot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.draroza.screenshot.service.CaptureService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

import app.capture.CaptureManager;
import app.capture.CaptureTrigger;
import app.screenshot.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class ShortcutReceiverActivityTest {
    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void reset() {
        // The shadow records started and stopped services and started activities, which the
        // getNext calls read back in order.
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        CaptureManager.instance = null;
        CaptureService.running = false;
        // Granted by default; only the no-permission test withdraws it.
        ShadowSettings.setCanDrawOverlays(true);
    }

    private static void run(Intent shortcut) {
        // Builds the activity with the intent, runs it through setup and requires that it is
        // already finishing.
        assertTrue(Robolectric.buildActivity(ShortcutReceiverActivity.class, shortcut).setup().get().isFinishing());
    }

    @Test
    public void serviceShortcutsStartAndStopTheService() {
        run(ShortcutReceiverActivity.ShortcutIntents.startServiceIntent(app));
        assertEquals(CaptureService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        // Start-stop stops a running service and starts a stopped one.
        CaptureService.running = true;
        run(ShortcutReceiverActivity.ShortcutIntents.startStopServiceIntent(app));
        assertEquals(CaptureService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        CaptureService.running = false;
        run(ShortcutReceiverActivity.ShortcutIntents.startStopServiceIntent(app));
        assertEquals(CaptureService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        // Stop also records that the user turned the service off.
        AppSettings.userStartedService.setValue(true);
        run(ShortcutReceiverActivity.ShortcutIntents.stopServiceIntent(app));
        assertEquals(CaptureService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertFalse(AppSettings.userStartedService.getValue());
    }

    @Test
    public void startWithoutOverlayPermissionOpensTheMainScreen() {
        ShadowSettings.setCanDrawOverlays(false);
        run(ShortcutReceiverActivity.ShortcutIntents.startServiceIntent(app));

        Intent opened = shadowApp.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("auto_activate", false));
        // Null means no service was started.
        assertEquals(null, shadowApp.getNextStartedService());
    }

    @Test
    public void captureAndRecordingShortcutsRequestACapture() {
        run(ShortcutReceiverActivity.ShortcutIntents.captureScreenIntent(app));
        assertEquals(CaptureTrigger.NOTIFICATION, CaptureManager.instance.request.trigger);

        // Cleared so the next assertion reads only the recording request.
        CaptureManager.instance = null;
        run(ShortcutReceiverActivity.createRecordingScreenIntent(app));
        // A recording request carries the video file it records into.
        assertTrue(CaptureManager.instance.request.outputPath.endsWith(".mp4"));
    }
}
