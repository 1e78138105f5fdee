package app.error;

import android.graphics.Bitmap;
import android.util.Log;

import androidx.heifwriter.HeifWriter;

/**
 * Writes a bitmap as a HEIF image (API 28 and later).
 */
public class ImageWriter {

    /**
     * Returns false when the image could not be written within timeoutMs.
     */
    public static boolean writeBitmap(Bitmap bitmap, String path, int quality, long timeoutMs) {
        HeifWriter writer = null;
        try {
            writer = new HeifWriter.Builder(path, bitmap.getWidth(), bitmap.getHeight(), HeifWriter.INPUT_MODE_BITMAP)
                    .setQuality(quality)
                    .build();
            writer.start();
            writer.addBitmap(bitmap);
            writer.stop(timeoutMs);
            return true;
        } catch (Exception e) {
            Log.w("ImageWriter", "writeBitmap failed: " + path, e);
            return false;
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
}
