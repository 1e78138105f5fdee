/*
 * Handles actions from the app's notifications. The static create methods build explicit intents
 * to this receiver carrying a request extra, plus a path, video flag or notification id where
 * needed. onReceive switches on that extra to capture, share, delete or view media, start or stop
 * the capture service, control recording, or re-show the idle notification. stopService and
 * updateNotification are also called directly and reach in-process listeners through local
 * broadcasts. Most branches first broadcast ACTION_CLOSE_SYSTEM_DIALOGS so the notification shade
 * closes before the action shows anything.
 */
package com.draroza.screenshot.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.draroza.screenshot.activity.MainActivity;
import com.draroza.screenshot.activity.PhotoViewerActivity;
import com.draroza.screenshottouch.R;

import app.debug.LegacyLogger;
import app.task.AppHandlers;
import app.ui.FileUtils;
import app.ui.ImageUtils;
import app.screenshot.AppSettings;
import app.capture.CaptureConfig;
import app.capture.CaptureManager;
import app.capture.CaptureTrigger;
import app.control.ShowNotificationRunnable;

import app.util2.AppUtils;

import java.io.File;

public class NotificationEventReceiver extends BroadcastReceiver {

    public static Intent createStartServiceIntent(Context context) {
        return new Intent(context, NotificationEventReceiver.class).putExtra("request", "startService");
    }

    public static Intent createStopRecordingIntent(Context context) {
        return new Intent(context, NotificationEventReceiver.class).putExtra("request", "stopRecording");
    }

    public static Intent createStopServiceIntent(Context context) {
        return new Intent(context, NotificationEventReceiver.class).putExtra("request", "stopService");
    }

    /**
     * notificationId lets the receiver cancel the notification whose button was tapped, and
     * isVideo selects the MIME type of the share.
     */
    public static Intent createShareIntent(Context context, String path, boolean isVideo, int notificationId) {
        return new Intent(context, NotificationEventReceiver.class).putExtra("request", "shareMedia").putExtra("path", path)
                .putExtra("isVideo", isVideo).putExtra("notificationId", notificationId);
    }

    public static Intent createDeleteIntent(Context context, String path, int notificationId) {
        return new Intent(context, NotificationEventReceiver.class).putExtra("request", "deleteMedia").putExtra("path", path)
                .putExtra("notificationId", notificationId);
    }

    public static Intent openViewerIntent(Context context, String path, boolean showConfirm) {
        return new Intent(context, NotificationEventReceiver.class).putExtra("request", "openViewer").putExtra("path", path)
                .putExtra("showConfirm", showConfirm);
    }

    /**
     * Tells the running service to redraw its overlay and notification from the settings.
     */
    public static void updateNotification(Context context) {
        // Sent only within this process through LocalBroadcastManager. Nothing happens if no
        // receiver is registered for the action.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_NOTIFICATION_UPDATE"));
    }

    public static void stopService(Context context) {
        // When the service is not running, the notification posted under the app_name id is
        // cancelled here and replaced by the idle one if that is enabled.
        if (!CaptureService.running) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.string.app_name);
            if (AppSettings.isControlNotificationIcon()) {
                CaptureService.showIdleNotification(context);
            }
        }
        try {
            context.stopService(new Intent(context, CaptureService.class));
        } catch (Exception e) {
            LegacyLogger.logExceptionWithMessage(e, "NotificationEventReceiver");
        }
        // Clearing this flag stops AppUpdatedReceiver from restarting the service after an update
        // and lets persistentOnDismiss restore the idle notification.
        AppSettings.userStartedService.setValue(false);

        // Tells in-process listeners that the service was stopped.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("stopService"));
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Ensures the application is set up before the settings and managers below are used.
        AppUtils.getOrInitApplication(context);

        String request = intent.getStringExtra("request");
        // A request value that matches no case is ignored.
        switch (request) {
            case "capture":
                // 알림에 의한 캡처 요청 처리
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                int delay;
                // With the overlay icon showing and the service running, no extra wait is added.
                // Otherwise the capture is posted 500 ms later.
                if (AppSettings.showOverlayIcon.getValue() && CaptureService.running) {
                    delay = 0;
                } else {
                    delay = 500;
                }
                CaptureConfig captureOptions = new CaptureConfig(CaptureTrigger.NOTIFICATION);
                // The post delay is taken out of the capture's own delay so the total wait stays
                // as configured. For example, a delayMs of 1000 with a delay of 500 becomes a 500
                // ms capture delay posted after 500 ms.
                captureOptions.delayMs -= delay;
                // A capture delay shorter than the post delay is kept whole, with no post delay.
                if (captureOptions.delayMs < 0) {
                    // Example: a delayMs of 300 with a delay of 500 drops to -200, is restored to
                    // 300, and the capture is posted at once.
                    captureOptions.delayMs += delay;
                    delay = 0;
                }
                AppHandlers.mainHandler.postDelayed(new ShowNotificationRunnable(this, context, captureOptions), delay);
                break;

            case "deleteMedia":
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                // If the extra is absent, the id defaults to 0.
                int deleteNotificationId = intent.getIntExtra("notificationId", 0);
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(deleteNotificationId);

                String deletePath = intent.getStringExtra("path");
                if (!TextUtils.isEmpty(deletePath)) {
                    File file = new File(deletePath);
                    // Rescanning after the delete lets the media store drop the removed file.
                    file.delete();
                    FileUtils.scanFile(file);
                }
                break;

            case "shareMedia":
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                int shareNotificationId = intent.getIntExtra("notificationId", 0);
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(shareNotificationId);

                String sharePath = intent.getStringExtra("path");
                if (!TextUtils.isEmpty(sharePath)) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    share.setType(intent.getBooleanExtra("isVideo", false) ? "video/*" : "image/*");

                    // The URI is chosen in order: the media store URI for the path; otherwise a
                    // FileProvider content URI with read permission granted; and on any exception,
                    // the plain file URI.
                    Uri fileUri = Uri.fromFile(new File(sharePath));
                    Uri contentUri;
                    try {
                        contentUri = ImageUtils.getMediaUriFromPath(context, sharePath);
                        if (contentUri == null) {
                            contentUri = FileProvider.getUriForFile(context, "com.draroza.screenshot.fileprovider", new File(sharePath));
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    } catch (Exception ignored) {
                        contentUri = fileUri;
                    }
                    share.putExtra(Intent.EXTRA_STREAM, contentUri);
                    try {
                        // A failure to find or start a share target is ignored.
                        context.startActivity(share);
                    } catch (Exception ignored) {
                    }
                }
                break;

            case "openViewer":
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                String imagePath = intent.getStringExtra("path");
                if (!TextUtils.isEmpty(imagePath)) {
                    // showConfirm is passed through to the viewer and defaults to false.
                    PhotoViewerActivity.startViewer(context, imagePath, intent.getBooleanExtra("showConfirm", false));
                }
                break;

            case "startService":
                if (AppUtils.canDrawOverlays()) {
                    ContextCompat.startForegroundService(context, new Intent(context, CaptureService.class));
                    // The flag is saved only when the service actually starts, which is what lets
                    // AppUpdatedReceiver restart it after an update.
                    AppSettings.userStartedService.setValue(true);
                } else {
                    context.startActivity(new Intent(context, MainActivity.class).putExtra("auto_activate", true).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                break;

            case "stopService":
                stopService(context);
                break;

            case "startRecording":
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                CaptureManager.getInstance(context).toggleRecording();
                break;

            case "stopRecording":
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                CaptureManager.getInstance(context).stopEncoder();
                break;

            case "persistentOnDismiss":
                // The checks run after five seconds, so the idle notification is restored only if
                // the service is still stopped and has not been started by the user in that time.
                AppHandlers.runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (CaptureService.running) {
                            return;
                        }
                        if (AppSettings.userStartedService.getValue()) {
                            return;
                        }
                        if (AppSettings.isControlNotificationIcon()) {
                            CaptureService.showIdleNotification(context);
                        }
                    }
                }, 5000L);
                break;
        }
    }
}
