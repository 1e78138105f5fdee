package app.capture;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The device for the capture tests: the screen (a bitmap of known pixels) and the system's
 * screen projection. A projection's virtual display on an ImageReader's surface hands that reader
 * one frame of the screen, with padding at the end of each row as real readers have.
 * Use with @GraphicsMode(NATIVE) and the shadows Manager, Projection and Reader.
 */
public class TestScreen {
    public static final int ROW_PADDING_PIXELS = 8;
    // What the screen shows; null shows the reader's size in a plain colour.
    public static Bitmap screen;

    @Implements(MediaProjectionManager.class)
    public static class Manager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            MediaProjection projection = new MediaProjection(RuntimeEnvironment.getApplication(),
                    (IMediaProjection) Proxy.newProxyInstance(TestScreen.class.getClassLoader(),
                            new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                                Class<?> type = method.getReturnType();
                                return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
                            }));
            // Robolectric turns on every compat change, so the projection wants a callback as for
            // target 34; the app (target 28) registers none while recording.
            projection.registerCallback(new MediaProjection.Callback() {
            }, null);
            return projection;
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        @RealObject
        MediaProjection projection;

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            VirtualDisplay display = reflector(ProjectionReflector.class, projection)
                    .createVirtualDisplay(name, width, height, dpi, flags, surface, callback, handler);
            Reader.show(surface);
            return display;
        }
    }

    @ForType(MediaProjection.class)
    interface ProjectionReflector {
        @Direct
        VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                            Surface surface, VirtualDisplay.Callback callback, Handler handler);
    }

    @Implements(ImageReader.class)
    public static class Reader extends ShadowNativeImageReader {
        static ImageReader current;
        static ImageReader.OnImageAvailableListener listener;
        static Handler listenerHandler;
        static Image frame;
        static final List<ImageReader> readers = new ArrayList<>();
        // Kept for good once closed, so that no finalizer closes them again under another test:
        // the native side crashes the JVM there.
        static final List<ImageReader> closed = new ArrayList<>();

        @RealObject
        ImageReader reader;

        /**
         * Closes what the app left open, while this test's shadows still stand.
         */
        public static void closeAll() {
            for (ImageReader r : readers) {
                r.close();
            }
            closed.addAll(readers);
            readers.clear();
        }

        @Implementation
        protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener l, Handler handler) {
            if (l != null && !readers.contains(reader)) {
                readers.add(reader);
            }
            current = l == null ? null : reader;
            listener = l;
            listenerHandler = l == null ? null : handler != null ? handler : new Handler(Looper.myLooper());
        }

        // The parent's getSurface reads a field that Robolectric fills only in the parent itself.
        @Implementation
        protected Surface getSurface() {
            return reflector(ReaderReflector.class, reader).getSurface();
        }

        @Implementation
        protected Image acquireLatestImage() {
            Image image = frame;
            frame = null;
            return image;
        }

        static void show(Surface surface) {
            final ImageReader target = current;
            final ImageReader.OnImageAvailableListener l = listener;
            if (target == null || l == null || target.getSurface() != surface) {
                return;
            }
            Bitmap shown = screen != null ? screen
                    : Bitmap.createBitmap(target.getWidth(), target.getHeight(), Bitmap.Config.ARGB_8888);
            frame = new Frame(shown);
            listenerHandler.post(() -> l.onImageAvailable(target));
        }
    }

    @ForType(ImageReader.class)
    interface ReaderReflector {
        @Direct
        Surface getSurface();
    }

    /**
     * One RGBA frame, laid out as Bitmap.copyPixelsToBuffer gives it, each row followed by
     * padding.
     */
    public static class Frame extends Image {
        final int width, height;
        final Plane plane;

        Frame(Bitmap bitmap) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            ByteBuffer pixels = ByteBuffer.allocate(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(pixels);
            final int rowStride = (width + ROW_PADDING_PIXELS) * 4;
            final ByteBuffer buffer = ByteBuffer.allocateDirect(rowStride * height);
            for (int y = 0; y < height; y++) {
                buffer.position(y * rowStride);
                buffer.put(pixels.array(), y * width * 4, width * 4);
            }
            buffer.rewind();
            plane = new Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            };
        }

        @Override
        public int getFormat() {
            return android.graphics.PixelFormat.RGBA_8888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return new Plane[]{plane};
        }

        @Override
        public void close() {
        }
    }
}
