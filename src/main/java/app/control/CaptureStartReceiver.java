/*
 * Starts CaptureService as a foreground service when it is not running and settings allow it. Both
 * the broadcast receiver and direct callers use the same static check. The result tells whether a
 * start was requested.
 */
package app.control;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.draroza.screenshot.service.CaptureService;

import app.screenshot.AppSettings;
import app.util2.AppUtils;

public class CaptureStartReceiver
        extends BroadcastReceiver
{
    /**
     * Start capture service if it is not running and enabled in settings
     */
    public static boolean startCaptureIfAllowed(Context context)
    {
        final Application application = AppUtils.getOrInitApplication(context);
        final boolean isRunning = CaptureService.running;

        // All four must hold: not running, user started the service, overlay icon or shake capture
        // enabled, and overlay permission granted (checked only on API 23+). For example, shake
        // capture on with the icon off still starts it.
        if (!isRunning
                && AppSettings.userStartedService.getValue()
                && (AppSettings.showOverlayIcon.getValue() || AppSettings.captureByShaking.getValue())
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(application))) {
            Intent startService = new Intent(application, CaptureService.class);
            ContextCompat.startForegroundService(context, startService);
            return true;
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        startCaptureIfAllowed(context);
    }
}
