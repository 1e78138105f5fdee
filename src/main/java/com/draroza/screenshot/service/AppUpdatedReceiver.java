/*
 * Runs after the app is updated in place and restores its running state. It shows the idle
 * notification if the capture service is down and the setting asks for it, restarts the service if
 * the user had started it, and begins encoder selection in the background. Any exception inside
 * the try is logged rather than propagated.
 */
package com.draroza.screenshot.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.draroza.screenshot.activity.MainActivity;

import app.debug.LegacyLogger;
import app.screenshot.AppSettings;

import app.util2.AppUtils;

public class AppUpdatedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            try {
                AppUtils.getOrInitApplication(context);
                if (!CaptureService.running) {
                    if (AppSettings.isControlNotificationIcon()) {
                        CaptureService.showIdleNotification(context);
                    }
                }
                if (AppSettings.userStartedService.getValue()) {
                    // Starting the overlay service needs the draw-over-apps permission. Without
                    // it, MainActivity opens with auto_activate, and NEW_TASK is required because
                    // a receiver context has no task.
                    if (AppUtils.canDrawOverlays()) {
                        ContextCompat.startForegroundService(context, new Intent(context, CaptureService.class));
                    } else {
                        context.startActivity(new Intent(context, MainActivity.class).putExtra("auto_activate", true).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }

                AppUtils.selectEncoderAsync();
            } catch (Exception e) {
                LegacyLogger.logExceptionWithMessage(e, "AppUpdatedReceiver");
            }
        }
    }
}
