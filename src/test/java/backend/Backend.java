package backend;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import app.setting.AppConfig;

/**
 * Starts the backend stand-in on loopback and points the app's backend_url setting at it.
 */
public class Backend {
    public static BackendServer start(String versionAnswer, String... promotionKeys) throws IOException {
        File version = File.createTempFile("version", ".json");
        File keys = File.createTempFile("keys", ".txt");
        version.deleteOnExit();
        keys.deleteOnExit();
        Files.write(version.toPath(), versionAnswer.getBytes(StandardCharsets.UTF_8));
        Files.write(keys.toPath(), Arrays.asList(promotionKeys), StandardCharsets.UTF_8);
        BackendServer server = new BackendServer(version, keys);
        AppConfig.backendUrl.setValue(server.start(0));
        return server;
    }

    /**
     * Runs the main looper (where the callbacks land) until done, for at most 10 seconds.
     */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
