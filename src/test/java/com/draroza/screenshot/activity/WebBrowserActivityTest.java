/*
 * Loads a local HTML file into WebBrowserActivity, taps its capture menu item and checks the saved
 * file. The shadow below replaces WebView's picture capture with a drawn page. The test waits for
 * the activity's capture task to finish, then reads the saved file's header to check that a JPEG
 * of the full page height was written, although the stored image type is 2.
 */
package com.draroza.screenshot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.os.AsyncTask;
import android.webkit.WebView;

import com.draroza.screenshottouch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import app.permission.PermissionUtils;
import app.screenshot.AppSettings;
import backend.Backend;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Pending until WebBrowserActivity joins the build with the app ring.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WebBrowserActivityTest.RenderingWebView.class)
public class WebBrowserActivityTest {

    /**
     * Robolectric's WebView draws no page: this one hands out a drawn 400x1200 page.
     */
    @Implements(WebView.class)
    public static class RenderingWebView extends ShadowWebView {
        /**
         * Robolectric calls this method in place of WebView.capturePicture, so the capture sees a
         * 400 x 1200 solid blue page whatever was loaded; the 1200 is the image height the last
         * assertion expects.
         */
        @Implementation
        protected Picture capturePicture() {
            Picture picture = new Picture();
            Canvas canvas = picture.beginRecording(400, 1200);
            canvas.drawColor(Color.BLUE);
            picture.endRecording();
            return picture;
        }
    }

    @Test
    public void aLocalPageCapturedUnpaidIsSavedAsJpeg() throws Exception {
        // The thumbnail toast (mode 1) has no text, which Robolectric's toast refuses.
        AppSettings.actionAfterCapture.setValue(0);
        File page = File.createTempFile("page", ".html");
        page.deleteOnExit();
        Files.write(page.toPath(), "<html><body>Page</body></html>".getBytes(StandardCharsets.UTF_8));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.storagePermissions);
        // WEBP is for buyers only
        AppSettings.imageFileType.setValue(2);

        final WebBrowserActivity activity = Robolectric.buildActivity(WebBrowserActivity.class).setup().get();
        activity.webView.loadUrl("file://" + page.getAbsolutePath());
        shadowOf(activity).clickMenuItem(R.id.action_capture);
        // The capture runs as an AsyncTask, so its path is read only once the task's status is
        // FINISHED.
        Backend.waitFor(() -> activity.captureTask.status == AsyncTask.Status.FINISHED);

        String path = activity.captureTask.path;
        assertTrue(path, path.endsWith(".jpg"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeByteArray returns no bitmap and only fills in
        // outMimeType, outWidth and outHeight from the file's header.
        options.inJustDecodeBounds = true;
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(1200, options.outHeight);
    }
}
