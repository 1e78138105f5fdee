package androidx.heifwriter;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for AndroidX HeifWriter, which no registry here serves. The real class encodes images
 * with the device's HEVC encoder into a HEIF file; this one has only the members the app calls,
 * under the library's public names, and writes the bitmap as a plain JPEG at the given quality.
 * It does no HEIF encoding.
 */
public final class HeifWriter implements AutoCloseable {
    public static final int INPUT_MODE_BUFFER = 0;
    public static final int INPUT_MODE_SURFACE = 1;
    public static final int INPUT_MODE_BITMAP = 2;

    private final String path;
    private final int quality;
    private FileOutputStream out;
    private Bitmap bitmap;

    private HeifWriter(Builder builder) throws IOException {
        path = builder.path;
        quality = builder.quality;
        out = new FileOutputStream(path);
    }

    public void start() {
    }

    public void addBitmap(Bitmap bitmap) {
        if (this.bitmap == null) {
            this.bitmap = bitmap;
        }
    }

    /**
     * Writes the image added first; timeoutMs is not needed without an encoder.
     */
    public void stop(long timeoutMs) throws Exception {
        if (bitmap == null) {
            throw new IllegalStateException("No image was added for " + path);
        }
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
            throw new IOException("The image could not be written to " + path);
        }
        out.flush();
    }

    @Override
    public void close() {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException ignored) {
        }
        out = null;
    }

    public static final class Builder {
        private final String path;
        private int quality = 100;

        public Builder(String path, int width, int height, int inputMode) {
            if (inputMode != INPUT_MODE_BITMAP) {
                throw new IllegalArgumentException("Only bitmap input is supported");
            }
            this.path = path;
        }

        public Builder setQuality(int quality) {
            this.quality = quality;
            return this;
        }

        public HeifWriter build() throws IOException {
            return new HeifWriter(this);
        }
    }
}
