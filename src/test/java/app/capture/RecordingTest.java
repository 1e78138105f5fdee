/*
 * Tests screen recording under Robolectric with TestScreen's projection shadows. startRecording
 * sets up storage, overlay rights and consent, creates the service with its binder registered for
 * binds, and broadcasts a startRecording request to NotificationEventReceiver. The first test
 * records with microphone audio and stops through the foreground notification's content intent; it
 * checks the finished notification, its FileProvider link, the mp4 file and the count. The second
 * records with the OS recorder and ends the projection through its callback.
 */
package app.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.draroza.screenshot.service.CaptureService;
import com.draroza.screenshot.service.NotificationEventReceiver;
import com.draroza.screenshottouch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;

import app.screenshot.AppSettings;

/**
 * Screen recording started and stopped from the notification, the device's screen and encoder
 * standing in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestScreen.Manager.class, TestScreen.Projection.class})
public class RecordingTest {

    @Test
    public void recordingStartedAndStoppedGivesAnMp4AndTheFinishedNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Drops the CaptureManager singleton so this test's consent and recorder state start
        // fresh.
        CaptureManager.instance = null;
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        AppSettings.recordingAudio.setValue(true);
        // The device's microphone: a chunk of sound every 10 ms.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {
                }
                for (int i = 0; i < size; i++) {
                    // An absolute put, so the buffer's position does not move.
                    buffer.put(buffer.position() + i, (byte) 7);
                }
                return size;
            }
        });
        File saveDir = new File(Environment.getExternalStorageDirectory(), "Shots");
        ServiceController<CaptureService> controller = startRecording(app, saveDir);
        CaptureService service = controller.get();

        // While recording, the service's notification stops it.
        assertTrue(CaptureManager.getInstance(app).isRecording());
        Notification recording = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name) + ": " + app.getString(R.string.stop_recording),
                recording.tickerText.toString());
        assertNotNull(service.touchBlocker);
        // Lets the recording run about 300 ms of real time before it is stopped, so the file is
        // expected to hold data.
        Thread.sleep(300);
        // Sending the foreground notification's content intent is what stops the recording.
        recording.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The finished notification is looked up by the id 2.
        Notification saved = shadowOf(notifications).getNotification(2);
        assertNotNull(saved);
        // Its tap opens the video through the FileProvider, which a player may read.
        Intent open = shadowOf(saved.contentIntent).getSavedIntent();
        // The video's URI uses the package name plus .fileprovider as its authority.
        assertEquals(app.getPackageName() + ".fileprovider", open.getData().getAuthority());
        // The video lands in the same folder layout as the shots: the save path plus
        // AppSettings.getDirectoryName().
        File[] videos = new File(saveDir, AppSettings.getDirectoryName()).listFiles();
        assertEquals(1, videos.length);
        assertTrue(videos[0].getName(), videos[0].getName().endsWith(".mp4"));
        assertTrue(videos[0].length() > 0);
        assertEquals(1, (int) AppSettings.videoRecordingCount.getValue());
        controller.destroy();
    }

    @Test
    public void aRecordingByTheOsRecorderStoppedByTheSystemIsAnnounced() {
        Application app = RuntimeEnvironment.getApplication();
        CaptureManager.instance = null;
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppSettings.recordingByOsDefaultRecorder.setValue(true);
        ServiceController<CaptureService> controller = startRecording(app, new File(Environment.getExternalStorageDirectory(), "Shots"));
        CaptureManager manager = CaptureManager.getInstance(app);
        // A MediaRecorder in the manager shows the OS recorder path was taken.
        assertNotNull(manager.mediaRecorder);

        // The user ends the screen capture from the system's own control.
        manager.projectionCallback.onStop();
        // Runs the work the callback posted, which ends the recording and posts the notification.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(2));
        assertEquals(1, (int) AppSettings.videoRecordingCount.getValue());
        controller.destroy();
    }

    /**
     * Starts a recording from the notification's record button, with the screen capture consent
     * given before.
     */
    static ServiceController<CaptureService> startRecording(Application app, File saveDir) {
        ShadowSettings.setCanDrawOverlays(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppSettings.savePath.setValue(saveDir.getAbsolutePath());
        // The consent intent is set on the manager instance for the given app before the service
        // exists, so the record request does not ask for consent.
        CaptureManager.getInstance(app).projectionIntent = new Intent();
        ServiceController<CaptureService> controller = Robolectric.buildService(CaptureService.class).create();
        // The binder is registered before the broadcast, so a bind made for the record request
        // connects to this service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CaptureService.class),
                controller.get().onBind(null));
        app.sendBroadcast(new Intent(app, NotificationEventReceiver.class).putExtra("request", "startRecording"));
        // One second of looper time lets the broadcast be received and the recording start before
        // the controller is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return controller;
    }
}
