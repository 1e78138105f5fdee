/*
 * Click handler for the overlay icon: a click that ends a drag only clears the service's dragged
 * flag, while any other click requests a capture with the OVERLAY trigger.
 */
package app.control;

import android.view.View;

import com.draroza.screenshot.service.CaptureService;

import app.capture.CaptureTrigger;

public class ToggleOverlayListener
        implements View.OnClickListener
{
    public final CaptureService service;

    public ToggleOverlayListener(CaptureService service)
    {
        this.service = service;
    }

    @Override
    public void onClick(View view)
    {
        if (service.dragged) {
            service.dragged = false;
        }
        else {
            CaptureService.requestCapture(service, CaptureTrigger.OVERLAY);
        }
    }
}
