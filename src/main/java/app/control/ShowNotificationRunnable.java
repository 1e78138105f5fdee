package app.control;

import android.content.Context;

import com.draroza.screenshot.service.NotificationEventReceiver;

import app.capture.CaptureConfig;
import app.capture.CaptureManager;

public class ShowNotificationRunnable
        implements Runnable
{
    public final Context context;
    public final CaptureConfig notification;

    public ShowNotificationRunnable(NotificationEventReceiver eventReceiver, Context context, CaptureConfig notification)
    {
        this.context = context;
        this.notification = notification;
    }

    @Override
    public void run()
    {
        // The request is registered before trying to start the service; that start is skipped if
        // the service already runs or settings forbid it.
        CaptureManager.getInstance(context).beginRequest(notification);
        CaptureStartReceiver.startCaptureIfAllowed(context);
    }
}
