/*
 * Sends ACTION_BOOT_COMPLETED twice, first with the start-on-boot setting off and then with it on,
 * and checks that a CaptureService start is requested only the second time.
 */
package com.draroza.screenshot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import app.screenshot.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {

    @Test
    public void bootStartsTheServiceOnlyWhenStartOnBootIsSet() {
        Application app = RuntimeEnvironment.getApplication();
        // running is static and so outlives a test, so it is cleared first; overlay permission is
        // granted so that only the setting differs between the two broadcasts.
        CaptureService.running = false;
        ShadowSettings.setCanDrawOverlays(true);

        AppSettings.activateStartUp.setValue(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Robolectric delivers the broadcast on the main looper, so the receiver runs only when
        // that looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        AppSettings.activateStartUp.setValue(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CaptureService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
