/*
 * Checks that a bitmap handed to the voice interaction session ends the session and is written to
 * a non-empty file in the current screenshot folder. The save finishes off the test thread, so the
 * test polls the folder while idling the main looper, which lets any work posted to it run.
 */
package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVoiceInteractionSession;

import java.io.File;

import app.screenshot.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class VoiceScreenshotSessionTest {

    @Test
    public void screenshotHandedOverIsSaved() throws Exception {
        // The thumbnail toast (mode 1) has no text, which Robolectric's toast refuses.
        AppSettings.actionAfterCapture.setValue(0);
        Application app = RuntimeEnvironment.getApplication();
        // Both settings are fixed before the session is built, so the capture path it takes does
        // not depend on values left by other tests.
        AppSettings.showConfirmWhenHardwareShortcut.setValue(false);
        VoiceScreenshotSession session = new VoiceScreenshotSession(app);
        ShadowVoiceInteractionSession shadow = Shadow.extract(session);
        // Drives the session through creation, as the framework does before any screenshot
        // arrives.
        shadow.create();

        // A 40 by 30 ARGB bitmap is enough to produce a real file; checking isFinishing right
        // after shows the session closes itself without waiting for the save.
        session.onHandleScreenshot(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        assertTrue(shadow.isFinishing());

        // The save runs in the background; its file appears in the current folder.
        File dir = AppSettings.getShotPath("", false);
        File[] files = dir.listFiles();
        // Polls up to 500 times at 20 ms, about 10 seconds, until a file exists with a non-zero
        // length; the length check avoids accepting a file that is created but not yet written.
        for (int i = 0; i < 500 && (files == null || files.length == 0 || files[0].length() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            files = dir.listFiles();
        }
        // Exactly one file is expected, so the folder must hold no other screenshot when the test
        // starts.
        assertEquals(1, files.length);
        assertTrue(files[0].length() > 0);
    }
}
