/*
 * Click handler that ends the current capture encoding through the shared CaptureManager for this
 * service. Unless keepWindow is set, it first records in settings that the stop view was clicked
 * and makes the service's touch blocker transparent.
 */
package app.control;

import android.graphics.Color;
import android.view.View;

import com.draroza.screenshot.service.CaptureService;

import app.capture.CaptureManager;
import app.screenshot.AppSettings;

public class CaptureClickListener
        implements View.OnClickListener
{
    public final CaptureService service;
    public final boolean keepWindow;

    public CaptureClickListener(CaptureService service, boolean keepWindow)
    {
        this.service = service;
        this.keepWindow = keepWindow;
    }

    @Override
    public void onClick(View view)
    {
        if (!keepWindow) {
            AppSettings.recordingStopViewClicked.setValue(true);
            service.touchBlocker.setBackgroundColor(Color.TRANSPARENT);
        }
        CaptureManager.getInstance(service).stopEncoder();
    }
}
