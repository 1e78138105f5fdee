/*
 * Click handler that opens SelectFolderActivity from the capture service.
 */
package app.control;

import android.content.Intent;
import android.view.View;

import com.draroza.screenshot.activity.SelectFolderActivity;
import com.draroza.screenshot.service.CaptureService;

public class FolderPickListener
        implements View.OnClickListener
{
    public final CaptureService service;

    public FolderPickListener(CaptureService service)
    {
        this.service = service;
    }

    @Override
    public void onClick(View view)
    {
        // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK; NO_ANIMATION
        // suppresses the transition and SINGLE_TOP reuses a top instance.
        Intent intent = new Intent(service, SelectFolderActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                               Intent.FLAG_ACTIVITY_NEW_TASK |
                               Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                               Intent.FLAG_ACTIVITY_NO_ANIMATION);
        service.startActivity(intent);
    }
}
