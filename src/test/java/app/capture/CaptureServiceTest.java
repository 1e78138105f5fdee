/*
 * Runs the capture service under Robolectric, with TestScreen's shadows supplying the screen
 * projection and the image reader. setUp grants storage and overlay rights and points the save
 * folder at external storage. startService creates the service and registers its binder for binds,
 * and waitFor idles the main looper until a condition holds. One test taps the overlay button and
 * checks the saved JPEG and its notification's delete action; the other feeds accelerometer events
 * and checks what each of two shakes starts.
 */
package app.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.draroza.screenshot.activity.CaptureScreenActivity;
import com.draroza.screenshot.service.CaptureService;
import com.draroza.screenshottouch.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import app.screenshot.AppSettings;

/**
 * The monitoring service with the device's screen standing in: the overlay button captures, the
 * saved notification's actions work, and shaking captures.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {TestScreen.Manager.class, TestScreen.Projection.class, TestScreen.Reader.class})
public class CaptureServiceTest {
    Application app;
    // The folder the shots land in: the save path plus AppSettings.getDirectoryName().
    File shotDir;
    ServiceController<CaptureService> serviceController;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Drops the CaptureManager singleton, so a consent intent set by one test does not carry
        // into the next.
        CaptureManager.instance = null;
        // With no screen bitmap, TestScreen hands the reader a plain bitmap of the reader's size.
        TestScreen.screen = null;
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File saveDir = new File(Environment.getExternalStorageDirectory(), "Shots");
        AppSettings.savePath.setValue(saveDir.getAbsolutePath());
        shotDir = new File(saveDir, AppSettings.getDirectoryName());
    }

    @After
    public void tearDown() {
        if (serviceController != null) {
            // The service is destroyed first, then Reader.closeAll closes the readers left open
            // while this test's shadows still stand.
            serviceController.destroy();
        }
        TestScreen.Reader.closeAll();
    }

    /** Starts the service; binding to it gives its binder, as in one process. */
    CaptureService startService() {
        serviceController = Robolectric.buildService(CaptureService.class).create();
        CaptureService service = serviceController.get();
        // From here on, a bind to the CaptureService component connects to this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CaptureService.class),
                service.onBind(null));
        return service;
    }

    // Polls up to 500 times; each round moves the main looper clock 50 ms and sleeps 10 ms of real
    // time for background threads, so it gives up after about 25 s of looper time and fails on the
    // final assertion.
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    @Test
    public void overlayTapSavesCroppedJpegPostsSavedNotificationWhoseDeleteRemovesTheFile() throws Exception {
        // The device's screen: the status bar red, the rest blue.
        int statusBar = app.getResources().getDimensionPixelSize(
                app.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        // A zero height would make the crop check below prove nothing.
        assertTrue(statusBar > 0);
        Point size = new Point();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        // The screen bitmap has the display's real size, so the capture is not scaled before the
        // crop.
        TestScreen.screen = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        TestScreen.screen.eraseColor(Color.BLUE);
        for (int y = 0; y < statusBar; y++) {
            for (int x = 0; x < size.x; x++) {
                TestScreen.screen.setPixel(x, y, Color.RED);
            }
        }
        AppSettings.filenamePrefix.setValue("Shot");
        // With this value the saved image is expected to lose the status bar rows, checked by the
        // height and top pixel below.
        AppSettings.excludeStatusNaviBar.setValue(1);
        // Robolectric's toast takes no null text, which the thumbnail toast (1) gives.
        AppSettings.actionAfterCapture.setValue(0);
        // The user gave the screen capture consent before.
        CaptureManager.getInstance(app).projectionIntent = new Intent();
        final CaptureService service = startService();
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The saved notification is posted under this resource id.
        final int savedId = R.id.intent_capture_and_transfer;

        // The capture and the save finish off the main thread, so the test waits for the saved
        // notification and not for the click.
        service.captureIcon.performClick();
        waitFor(() -> shadowOf(notifications).getNotification(savedId) != null);

        File[] shots = shotDir.listFiles();
        assertEquals(1, shots.length);
        File shot = shots[0];
        // The name is the prefix Shot, a four-two-two digit date, six more digits and .jpg, with
        // underscores between the parts.
        assertTrue(shot.getName(), shot.getName().matches("Shot_\\d{4}-\\d{2}-\\d{2}_\\d{6}\\.jpg"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        byte[] bytes = Files.readAllBytes(shot.toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(size.x, saved.getWidth());
        // For example, a 1920-pixel-high screen with a 63-pixel status bar gives a 1857-pixel-high
        // image.
        assertEquals(size.y - statusBar, saved.getHeight());
        int top = saved.getPixel(size.x / 2, 0);
        // JPEG is lossy, so the top row is only required to be mostly blue; red there would mean
        // the status bar was not cut.
        assertTrue(Integer.toHexString(top), Color.blue(top) > 200 && Color.red(top) < 60);
        assertEquals(1, (int) AppSettings.screenCaptureCount.getValue());
        // The thumbnail shows under the overlay button.
        assertEquals(View.VISIBLE, service.photoThumbnail.getVisibility());

        Notification savedNotification = shadowOf(notifications).getNotification(savedId);
        // Two actions; the second one deletes the shot.
        assertEquals(2, savedNotification.actions.length);
        savedNotification.actions[1].actionIntent.send();
        // Sending the delete action removes the file; once it is gone, the saved notification must
        // be cancelled too.
        waitFor(() -> !shot.exists());
        assertNull(shadowOf(notifications).getNotification(savedId));
    }

    // No image is made here: the test also runs where Robolectric has no native graphics.
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void shakeAfterAQuietSecondCapturesAndOneWithinTheSecondDoesNot() throws Exception {
        AppSettings.captureByShaking.setValue(true);
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(sensorManager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before the service starts, so the service can find it.
        sensors.addSensor(accelerometer);
        startService();

        // The first shake runs from 0 to 350 ms of sensor time.
        shake(sensors, accelerometer, 0L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // No consent is kept, so the capture asks for it.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(CaptureScreenActivity.class.getName(), started.getComponent().getClassName());
        // The starting trigger travels in the capture_method extra as CaptureTrigger.SHAKING.
        assertEquals(CaptureTrigger.SHAKING, started.getSerializableExtra("capture_method"));

        // The second shake starts 2 s of sensor time after the first began.
        shake(sensors, accelerometer, 2_000_000_000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Nothing further is started by the second shake.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Strong movement for 350 ms of sensor time. */
    static void shake(ShadowSensorManager sensors, Sensor accelerometer, long startNanos) {
        // Eight events 50 ms apart, so 0 to 350 ms after startNanos; each has 20 on x and 9.8 on
        // z, about gravity.
        for (int i = 0; i < 8; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer)
                    .setValues(new float[]{20f, 0f, 9.8f})
                    .setTimestamp(startNanos + i * 50_000_000L)
                    .build());
        }
    }
}
