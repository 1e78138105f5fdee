/*
 * Binds to the in-process CaptureService and hands the bound instance to a callback. bind stores
 * the callback before binding, so onServiceConnected can report the service. The service field
 * holds the instance only while it is connected.
 */
package app.control;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.draroza.screenshot.service.CaptureService;

public class CaptureConnection
    implements ServiceConnection
{
    public Context context;
    public ConnectionCallback callback;
    public CaptureService service;

    public CaptureConnection(Context context)
    {
        this.context = context;
    }

    public void bind(ConnectionCallback callback)
    {
        this.callback = callback;
        Intent intent = new Intent(context, CaptureService.class);
        // With flags of 0 there is no BIND_AUTO_CREATE, so binding does not create the service;
        // the connection is delivered only while the service has been started by other means.
        context.bindService(intent, this, 0);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        // The cast holds only because the service returns its LocalBinder to local clients; it
        // fails for any other binder.
        service = ((CaptureService.LocalBinder) binder).service;
        if (callback != null) {
            callback.onConnected(service);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        service = null;
        if (callback != null) {
            callback.onDisconnected();
        }
    }

    public interface ConnectionCallback
    {
        void onConnected(CaptureService service);
        void onDisconnected();
    }
}
