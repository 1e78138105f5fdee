/*
 * Runs the screen-capture consent flow. start launches this activity, and onCreate binds to
 * CaptureService and asks for the capture intent under request code 100. onActivityResult creates
 * a MediaProjection, hides the service overlay, and posts a runnable to AppHandlers.handler after
 * a delay of at least 100 ms. That runnable stores the projection in the CaptureManager singleton
 * and, depending on captureManager.request, starts the screen encoder, starts a MediaRecorder with
 * its display, or creates a screenshot display. captureService is set only by the binding
 * callbacks, so it can still be null when the result arrives.
 */
package com.draroza.screenshot.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AndroidRuntimeException;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.draroza.screenshot.service.CaptureService;
import com.draroza.screenshottouch.R;

import app.base.BaseActivity;
import app.base.BaseApplication;
import app.debug.LegacyLogger;
import app.debug.Logger;
import app.task.AppHandlers;
import app.screenshot.AppSettings;
import app.capture.CaptureConfig;
import app.capture.CaptureManager;
import app.capture.CaptureTrigger;
import app.control.CaptureConnection;

import app.util2.AppUtils;

import java.io.File;

/**
 * Asks for the screen capture permission and hands the resulting MediaProjection
 * to the capture manager.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CaptureScreenActivity extends BaseActivity {
    /**
     * Prefers to launch from BaseApplication.currentActivity so the new screen joins that task. If
     * there is no current activity, or it is finishing or destroyed, or launching from it throws
     * AndroidRuntimeException, the given context starts the intent with NEW_TASK | MULTIPLE_TASK.
     * A non-activity context needs NEW_TASK to start an activity.
     */
    public static void start(Context context, CaptureTrigger captureMethod) {
        int flag = 0;
        Activity activity = BaseApplication.currentActivity;

        // flag becomes 1 only when a current activity exists and AppUtils.isFinishingOrDestroyed(activity) returns false; only
        // then is that activity used to start the intent.
        if (activity != null && !AppUtils.isFinishingOrDestroyed(activity)) {
            flag = 1;
        }

        Intent i = new Intent(context, CaptureScreenActivity.class)
            .putExtra("capture_method", captureMethod);

        // Without a usable current activity the intent is started in a new task.
        if (flag == 0) {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }

        if (flag == 1) {
            try {
                activity.startActivity(i);
            } catch (AndroidRuntimeException e) {
                // Retry path: the same intent gets the new-task flags and is started from the
                // context.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                context.startActivity(i);
            }
        } else {
            context.startActivity(i);
        }
    }

    /**
     * Assigned in onConnected and cleared in onDisconnected; null until the binding completes.
     */
    public CaptureService captureService;
    public CaptureConnection serviceConnection;

    /**
     * Null when the intent has no "capture_method" extra. In that case the NOTIFICATION delay rule
     * below simply does not apply.
     */
    public CaptureTrigger captureMethod;

    public MediaProjectionManager mediaProjectionManager;

    // REGION Activity Overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        // determine capture method
        Intent intent = getIntent();
        captureMethod = (CaptureTrigger) intent.getSerializableExtra("capture_method");

        // bind to service
        serviceConnection = new CaptureConnection(this);
        serviceConnection.bind(new CaptureConnection.ConnectionCallback() {
            @Override
            public void onConnected(CaptureService service) {
                captureService = service;
            }

            @Override
            public void onDisconnected() {
                captureService = null;
            }
        });

        // start
        mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        try {
            // Request code 100 must match the check in onActivityResult. If no component can
            // handle the capture intent, the user sees a toast and the activity closes without a
            // result.
            startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 100);
        } catch (ActivityNotFoundException e) {
            AppUtils.showToastResource(R.string.err_media_projection_unsupported_operation);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Uses the connection's own context for the unbind. It relies on onCreate having created
        // serviceConnection.
        serviceConnection.context.unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                CaptureManager manager = CaptureManager.getInstance(context);
                // A copy of the consent result is kept on the manager before the projection is
                // built from the original.
                manager.projectionIntent = (Intent) intent.clone();

                try {
                    final MediaProjection mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, intent);

                    // The overlay is hidden only when the service is already bound and a
                    // projection was obtained. A null projection is reported later by the
                    // runnable.
                    if (captureService != null && mediaProjection != null) {
                        captureService.hideOverlay();
                    }

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            CaptureManager captureManager = CaptureManager.getInstance(context);
                            if (mediaProjection == null) {
                                AppUtils.showToastResource(R.string.error_unknown);
                                return;
                            }
                            // The overlay stays hidden while capturing. It is shown again on each
                            // failure path below that passes true.
                            captureManager.showOverlay(false);
                            captureManager.releaseResources(null);
                            captureManager.projection = mediaProjection;

                            CaptureConfig config = captureManager.request;
                            // Only screenshot requests get the projection callback. With a null
                            // request nothing is registered, and the else branch below still
                            // creates a screenshot display.
                            if (config != null && !config.recording) {
                                mediaProjection.registerCallback(captureManager.projectionCallback, AppHandlers.handler);
                            }

                            CaptureConfig currentConfig = captureManager.request;
                            if (currentConfig != null && currentConfig.recording) {
                                // Video goes either through the encoder or through MediaRecorder.
                                captureManager.useScreenEncoder = !AppSettings.recordingByOsDefaultRecorder.getValue();
                                // The encoder path returns early after marking the capture active.
                                // It skips the virtualDisplay check and the vibration below.
                                if (captureManager.useScreenEncoder) {
                                    captureManager.screenEncoder = captureManager.createVideoEncoder(
                                        mediaProjection, new File(captureManager.request.outputPath), false);
                                    captureManager.screenEncoder.start();
                                    LocalBroadcastManager.getInstance(captureManager.context).sendBroadcast(new Intent("ACTION_NOTIFICATION_UPDATE"));
                                    captureManager.isCapturing = true;
                                    return;
                                }

                                MediaRecorder recorder = captureManager.createMediaRecorder(captureManager.request.outputPath);
                                captureManager.mediaRecorder = recorder;
                                // Without a recorder the overlay is restored and resources are
                                // released before giving up.
                                if (recorder == null) {
                                    AppUtils.showToastResource(R.string.error_unknown);
                                    captureManager.showOverlay(true);
                                    captureManager.releaseResources(null);
                                    return;
                                }

                                captureManager.virtualDisplay = captureManager.createRecordingDisplay(recorder);
                                // If the recording display cannot be created, the recorder is
                                // never started and the null check below shows the error toast.
                                if (captureManager.virtualDisplay != null) {
                                    try {
                                        captureManager.mediaRecorder.start();
                                        LocalBroadcastManager.getInstance(captureManager.context).sendBroadcast(new Intent("ACTION_NOTIFICATION_UPDATE"));
                                    } catch (Exception e) {
                                        AppUtils.showToastResource(R.string.error_unknown);
                                        captureManager.showOverlay(true);
                                        captureManager.releaseResources(null);
                                        Logger.logNotReachedWithMessage(e, "CaptureManager", "mediaRecorder.start 2");
                                        return;
                                    }
                                    // Vibrates only after the recorder has started without
                                    // throwing.
                                    AppUtils.vibrateOnCapture(captureManager.context);
                                }
                            } else {
                                captureManager.virtualDisplay = captureManager.createScreenshotDisplay();
                            }

                            // Shared check for the recording and screenshot branches: capture is
                            // marked active only when a virtual display exists.
                            if (captureManager.virtualDisplay == null) {
                                AppUtils.showToastResource(R.string.error_unknown);
                            } else {
                                captureManager.isCapturing = true;
                            }
                        }
                    };
                    Handler handler = AppHandlers.handler;

                    // Worked delays: setting 0 from NOTIFICATION becomes 500 ms; setting 0 from
                    // any other trigger becomes 100 ms; 50 becomes 100 ms; 300 stays 300 ms.
                    int delayTime = AppSettings.delayBeforeCapture.getValue();
                    if (captureMethod == CaptureTrigger.NOTIFICATION && delayTime == 0) {
                        // always use delay time for notification
                        delayTime = 500;
                    }

                    // Every delay below 100 ms is raised to 100 ms.
                    if (delayTime >= 100) {
                        handler.postDelayed(runnable, delayTime);
                    } else {
                        handler.postDelayed(runnable, 100);
                    }
                } catch (Exception e) {
                    AppUtils.showToastResource(R.string.error_unknown);
                    LegacyLogger.logExceptionWithMessage(e, "CaptureScreenActivity");
                }
            } else {
                // Consent was refused or cancelled, so the manager's overlay is shown again.
                AppUtils.showToastResource(R.string.permission_need_media_projection);
                CaptureManager manager = CaptureManager.getInstance(context);
                manager.showOverlay(true);
            }
        } else {
            // Any other request code is logged and otherwise ignored.
            LegacyLogger.logNotReached();
        }

        // Whatever result is, the activity should be finished.
        finish();
    }

    // ENDREGION Activity Overrides

}
