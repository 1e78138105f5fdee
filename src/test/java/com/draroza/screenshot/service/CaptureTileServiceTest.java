/*
 * Checks that the manifest binds CaptureTileService to the quick settings tile, and that a click
 * on the tile broadcasts ACTION_CLOSE_SYSTEM_DIALOGS and leaves a capture request on
 * CaptureManager.instance.
 */
package com.draroza.screenshot.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.service.quicksettings.TileService;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.capture.CaptureConfig;
import app.capture.CaptureManager;
import app.capture.CaptureTrigger;

@RunWith(RobolectricTestRunner.class)
public class CaptureTileServiceTest {

    @Before
    public void reset() {
        // Both fields are static; clearing the manager means the request read after the click can
        // only come from that click.
        CaptureManager.instance = null;
        CaptureService.running = false;
    }

    @Test
    public void clickClosesThePanelAndRequestsACapture() {
        Application app = RuntimeEnvironment.getApplication();
        // The tile the system binds: the manifest's QS_TILE service.
        ResolveInfo info = app.getPackageManager().resolveService(
                new Intent(TileService.ACTION_QS_TILE).setPackage(app.getPackageName()), 0);
        assertEquals(CaptureTileService.class.getName(), info.serviceInfo.name);

        Robolectric.setupService(CaptureTileService.class).onClick();

        // The close-dialogs broadcast must be the first one the application sent.
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, shadowOf(app).getBroadcastIntents().get(0).getAction());
        CaptureConfig request = CaptureManager.instance.request;
        assertEquals(CaptureTrigger.NOTIFICATION, request.trigger);
        // The request made from the tile carries the NOTIFICATION trigger and a 500 ms delay.
        assertEquals(500, request.delayMs);
    }
}
