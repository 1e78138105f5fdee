package app.debug;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Used by the crash handler, which waits on the latch: it runs on the network thread, so it
 * never needs the (maybe crashed) main thread. sent is true only when the backend took the log.
 */
public class BlockingLogCallback implements Callback {
    public final LogService service;
    public final CountDownLatch latch;
    public final AtomicBoolean sent;

    public BlockingLogCallback(LogService service, CountDownLatch latch, AtomicBoolean sent) {
        this.service = service;
        this.latch = latch;
        this.sent = sent;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        latch.countDown();
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            service.readBody(response);
            sent.set(true);
        } catch (IOException ignored) {
        } finally {
            latch.countDown();
        }
    }
}
