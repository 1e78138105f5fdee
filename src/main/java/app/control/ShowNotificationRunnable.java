/*
 * Runnable that queues a capture request with the given config on CaptureManager, then starts the
 * capture service if settings allow.
 */
package app.control;

import android.content.Context;

import com.draroza.screenshot.service.NotificationEventReceiver;

import app.capture.CaptureConfig;
import app.capture.CaptureManager;

public class ShowNotificationRunnable
        implements Runnable
{
    public final Context context;
    public final CaptureConfig config;

    public ShowNotificationRunnable(NotificationEventReceiver eventReceiver, Context context, CaptureConfig config)
    {
        this.context = context;
        this.config = config;
    }

    @Override
    public void run()
    {
        CaptureManager.getInstance(context).beginRequest(config);
        CaptureStartReceiver.startCaptureIfAllowed(context);
    }
}
