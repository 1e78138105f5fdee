/*
 * Exercises CrashReporter's uncaught-exception handler against a local backend server. When the
 * backend takes the report, a crash is posted as a fatal log tagged CRASH and passed on to the
 * previous handler. When the backend cannot be reached, the stack trace opens CrashReportActivity
 * instead. Before each test, settings are reset and a previous handler is installed that records
 * the throwable it receives.
 */
package app.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.draroza.base.activity.CrashReportActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import app.setting.Setting;
import app.util2.AppUtils;
import backend.Backend;
import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    /**
     * One-slot holder the handler lambda can write into, since a lambda cannot assign a local
     * variable.
     */
    final Throwable[] handedOn = new Throwable[1];
    final RuntimeException crash = new RuntimeException("boom");

    @Before
    public void setUp() {
        Setting.clearAll();
        // AppUtils keeps the first test's application.
        AppUtils.application = null;
        // Reporting is forced on, so the outcome does not depend on what earlier tests or settings
        // left.
        CrashReporter.enabled = true;
        // The chained handler becomes this recorder, so each test can check that the crash was
        // handed on.
        CrashReporter.previousHandler = (thread, e) -> handedOn[0] = e;
    }

    @Test
    public void aCrashPostsAFatalLogThenReachesThePreviousHandler() throws Exception {
        // Started with an empty JSON version answer and no promotion keys; the server records each
        // log it receives in logs.
        BackendServer server = Backend.start("{}");
        CrashReporter.handler.uncaughtException(Thread.currentThread(), crash);
        // The log is read right after the call returns, so the test relies on the handler
        // finishing its post before uncaughtException returns.
        server.stop();

        Map<String, String> log = server.logs.get(0);
        assertEquals(String.valueOf(LogLevel.Fatal.level), log.get("level"));
        assertEquals("CRASH", log.get("tag"));
        assertTrue(log.get("text").contains("boom"));
        assertSame(crash, handedOn[0]);
        Application app = RuntimeEnvironment.getApplication();
        // No activity is started once the backend has taken the log.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aCrashTheBackendDidNotTakeOpensCrashReportActivity() throws Exception {
        // Starting and stopping at once leaves backendUrl pointing at a port with nothing
        // listening, so the crash post fails.
        Backend.start("{}").stop();
        CrashReporter.handler.uncaughtException(Thread.currentThread(), crash);

        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashReportActivity.class.getName(), intent.getComponent().getClassName());
        // The trace extra carries the stack trace, which includes the exception message.
        assertTrue(intent.getStringExtra("trace").contains("boom"));
        assertSame(crash, handedOn[0]);
    }
}
