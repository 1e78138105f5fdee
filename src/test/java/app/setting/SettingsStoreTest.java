/*
 * Checks that settings are written to storage and read back after the in-memory values are
 * cleared, and that applyAllDefaults resets only backed-up settings. Writes go through
 * AppHandlers.executor, so flushWrites waits on that executor before each clear.
 */
package app.setting;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.screenshot.AppSettings;
import app.task.AppHandlers;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
    /**
     * Submits an empty task and blocks until it has run; this relies on the executor running tasks
     * in order, so the writes queued ahead of it are finished when it returns.
     */
    static void flushWrites() throws Exception {
        AppHandlers.executor.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
    }

    @Test
    public void aSettingSurvivesANewReadAndDefaultsRestoreOnlyBackedUpOnes() throws Exception {
        AppSettings.filenamePrefix.setValue("Shot");
        AppSettings.iconPositionX.setValue(42);
        flushWrites();
        // clearAll drops the cached values, so the next getValue reads from storage.
        Setting.clearAll();
        assertEquals("Shot", AppSettings.filenamePrefix.getValue());
        assertEquals(42, AppSettings.iconPositionX.getValue());

        // The default prefix is Screenshot, as the assertion below shows.
        Setting.applyAllDefaults();
        flushWrites();
        Setting.clearAll();
        assertEquals("Screenshot", AppSettings.filenamePrefix.getValue());
        // Not a backed-up setting: applyDefault leaves it.
        assertEquals(42, AppSettings.iconPositionX.getValue());
    }
}
