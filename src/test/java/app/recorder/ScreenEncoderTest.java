package app.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreenEncoderTest {

    @Test
    public void recordingStartedAndStoppedWritesTheFileAndReportsOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The device's microphone: a chunk of known bytes every 10 ms.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
                for (int i = 0; i < size; i++) {
                    buffer.put(buffer.position() + i, (byte) 7);
                }
                return size;
            }
        });
        // The device's projection: its virtual displays come from the display manager.
        IMediaProjection device = (IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
                });
        MediaProjection projection = new MediaProjection(context, device);
        // Robolectric turns on every compat change, so the projection wants a callback as for
        // target 34; the app (target 28) registers none while recording.
        projection.registerCallback(new MediaProjection.Callback() {
        }, null);
        File file = new File(context.getFilesDir(), "screen.mp4");
        final ScreenEncoder encoder = new ScreenEncoder(new VideoFormat(320, 240, 1000000, 30, "OMX.test.avc", "video/avc"),
                new AudioConfig(), 160, projection, file.getAbsolutePath());
        final List<Throwable> reports = new ArrayList<>();
        encoder.callback = new ScreenEncoder.EncoderCallback() {
            @Override
            public void onError(Throwable e, File f, boolean isRetryLevel, String codec, AtomicBoolean isDefaultCodec,
                                int w, int h, int fps, int bitRate) {
                reports.add(e);
                // The app's callback releases the encoder again.
                encoder.release();
            }
        };

        encoder.start();
        Thread.sleep(300);
        encoder.release();

        assertEquals(1, reports.size());
        assertNull(reports.get(0));
        assertTrue(file.length() > 0);
    }
}
