/*
 * Runs SaveImageTask on a 40 by 30 bitmap of one colour and inspects the shot folder. A PNG with
 * alpha keeps a half-transparent pixel's alpha, and WebP is written as a JPEG file. Under low free
 * storage no file gets content, the low-storage toast shows, and no notification is posted.
 */
package app.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.draroza.screenshottouch.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import app.screenshot.AppSettings;

/**
 * The save rules of a captured bitmap: format, alpha, purchase and free storage.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveImageTaskTest {
    Application app;
    File shotDir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File saveDir = new File(Environment.getExternalStorageDirectory(), "Shots");
        AppSettings.savePath.setValue(saveDir.getAbsolutePath());
        // The folder the saved files land in: the save path plus AppSettings.getDirectoryName().
        shotDir = new File(saveDir, AppSettings.getDirectoryName());
        // Robolectric's toast takes no null text, which the thumbnail toast (1) gives.
        AppSettings.actionAfterCapture.setValue(0);
    }

    /** Saves a 40x30 shot of the given colour and returns the files in the shot folder. */
    File[] save(int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The task gets a CaptureConfig with the overlay trigger.
        SaveImageTask task = new SaveImageTask(app, new CaptureConfig(CaptureTrigger.OVERLAY), bitmap);
        task.execute((Void) null);
        // Polls the task's status up to 500 times, moving the main looper 50 ms and sleeping 10 ms
        // each round; if it never finishes, the folder is listed anyway.
        for (int i = 0; i < 500 && task.status != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        File[] files = shotDir.listFiles();
        // listFiles gives null when the folder was never made, as when nothing is saved, so an
        // empty array is returned and callers can loop safely.
        return files != null ? files : new File[0];
    }

    static Bitmap decode(File file, BitmapFactory.Options options) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    @Test
    public void pngWithAlphaKeepsAlpha() throws Exception {
        AppSettings.imageFileType.setValue(0);
        AppSettings.imagePngHasAlpha.setValue(true);

        // Red with alpha 0x80, so a save that dropped alpha would read back 0xff.
        File[] files = save(0x80ff0000);

        assertEquals(1, files.length);
        File file = files[0];
        assertTrue(file.getName(), file.getName().endsWith(".png"));
        // The pixel read back must keep the alpha of 0x80.
        assertEquals(0x80, Color.alpha(decode(file, new BitmapFactory.Options()).getPixel(5, 5)));
    }

    @Test
    public void webpUnpaidFallsBackToJpeg() throws Exception {
        // The test expects this value to ask for WebP, and expects a JPEG file in its place.
        AppSettings.imageFileType.setValue(2);

        File[] files = save(Color.GREEN);

        assertEquals(1, files.length);
        File file = files[0];
        assertTrue(file.getName(), file.getName().endsWith(".jpg"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        decode(file, options);
        // The content is checked as well as the name: the decoder must report JPEG.
        assertEquals("image/jpeg", options.outMimeType);
    }

    @Test
    public void lowStorageBlocksTheCaptureWithItsMessage() throws Exception {
        // 100 MB free, under the 150 MB limit.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 25600, 25600);

        // Nothing is written.
        for (File file : save(Color.GREEN)) {
            assertEquals(0, file.length());
        }
        // The toast is the app name, a blank line, and the low-storage message with the free
        // megabytes, 100, filled in.
        String message = app.getString(R.string.app_name) + "\n\n"
                + app.getString(R.string.block_capturing_when_low_storage_confirm, 100L);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification at all, so no saved notification was posted.
        assertEquals(0, shadowOf(notifications).size());
    }
}
