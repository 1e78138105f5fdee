/*
 * After boot, prepares the application, shows the idle notification when the capture service is
 * not running and the setting calls for it, and starts the service if start-up activation is
 * enabled. The action is not checked, so every intent delivered here takes this path.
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

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            AppUtils.getOrInitApplication(context);
            if (!CaptureService.running) {
                if (AppSettings.isControlNotificationIcon()) {
                    CaptureService.showIdleNotification(context);
                }
            }
            if (AppSettings.activateStartUp.getValue()) {
                // Uses the same permission fallback as after an update: without overlay
                // permission, MainActivity opens with auto_activate in a new task.
                if (AppUtils.canDrawOverlays()) {
                    ContextCompat.startForegroundService(context, new Intent(context, CaptureService.class));
                } else {
                    context.startActivity(new Intent(context, MainActivity.class).putExtra("auto_activate", true).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        } catch (Exception e) {
            LegacyLogger.logExceptionWithMessage(e, "BootCompletedReceiver");
        }
    }
}
