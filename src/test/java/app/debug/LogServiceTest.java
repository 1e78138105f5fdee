/*
 * Covers two checks that depend on the backend. LogService.isLoggable compares a level with the
 * logLevel setting and with the logAcceptVersion list. DeviceUtil.execute stores a promotion key
 * only after the backend answers that it accepts it. Settings are cleared before each test, so
 * values from other tests don't carry over.
 */
package app.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.setting.AppConfig;
import app.setting.Setting;
import app.task.ResultCallback;
import app.ui.DeviceUtil;
import app.util2.AppUtils;
import backend.Backend;
import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LogServiceTest {
    @Before
    public void setUp() {
        Setting.clearAll();
    }

    @Test
    public void theBackendsLevelAndVersionListGateLogging() {
        LogService service = LogService.getInstance();
        // With level "e", Warning falls below the threshold and Error passes.
        AppConfig.logLevel.setValue("e");
        assertFalse(service.isLoggable(LogLevel.Warning));
        assertTrue(service.isLoggable(LogLevel.Error));
        // A version list without this app's version code blocks even Fatal; adding the version
        // code after a comma lets it through again.
        AppConfig.logAcceptVersion.setValue("99999");
        assertFalse(service.isLoggable(LogLevel.Fatal));
        AppConfig.logAcceptVersion.setValue("99999," + AppUtils.getVersionCode());
        assertTrue(service.isLoggable(LogLevel.Fatal));
    }

    @Test
    public void onlyAKeyTheBackendAcceptsIsStored() throws Exception {
        // The server accepts only the single key passed after the version answer.
        BackendServer server = Backend.start("{}", "SPRING-2024");
        // The callback fills this slot from the main looper, and waitFor idles that looper until
        // the slot is set.
        final Object[] outcome = new Object[1];
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onSuccess(Object answer) {
                outcome[0] = answer;
            }

            @Override
            public void onError(Exception e) {
                outcome[0] = e;
            }
        };
        DeviceUtil.execute("GUESS", callback);
        Backend.waitFor(() -> outcome[0] != null);
        // A rejected key arrives as an Exception through onError, and no key is stored.
        assertTrue(outcome[0] instanceof Exception);
        assertFalse(DeviceUtil.hasPromotionKey());

        // Cleared so the second waitFor waits for the new answer rather than returning at once on
        // the old error.
        outcome[0] = null;
        DeviceUtil.execute("SPRING-2024", callback);
        Backend.waitFor(() -> outcome[0] != null);
        server.stop();
        assertEquals("Promotion key accepted", outcome[0]);
        assertTrue(DeviceUtil.hasPromotionKey());
    }
}
