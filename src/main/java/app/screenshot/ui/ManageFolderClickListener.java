/*
 * Opens the folder management screen from the main screen, starting it with the main activity's
 * context and no extras.
 */
package app.screenshot.ui;

import android.content.Intent;
import android.view.View;

import com.draroza.screenshot.activity.MainActivity;
import com.draroza.screenshot.activity.ManageFolderActivity;

public class ManageFolderClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public ManageFolderClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity.context, ManageFolderActivity.class);
        activity.context.startActivity(intent);
    }
}
