/*
 * Lets the user choose the saved image format. The list position is stored as the file type: 0
 * PNG, 1 JPEG, 2 WEBP, 3 HEIF, with HEIF listed only from API 28. WEBP and HEIF require a
 * purchase. Without one the purchase dialog is shown and the stored setting is left as it was.
 */
package app.screenshot.ui;

import android.content.DialogInterface;
import android.os.Build;
import android.view.View;

import com.draroza.screenshot.activity.MainActivity;
import com.draroza.screenshottouch.R;

import app.ui.dialog.Dialogs;
import app.screenshot.AppSettings;

public class ImageFileTypeClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public ImageFileTypeClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String[] formatNames = {"PNG", "JPEG", "WEBP"};
        String[] formatNames2 = {"PNG", "JPEG", "WEBP", "HEIF"};

        // formatNames2 keeps the first three entries in the same order, so positions 0 to 2 mean
        // the same format on every API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            formatNames = formatNames2;
        }

        Dialogs.showItems(activity.context, activity.getString(R.string.image_file_type), formatNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Positions 2 and 3 are WEBP and HEIF.
                if ((which == 2 || which == 3) && !MainActivity.isPurchased(activity)) {
                    activity.showPurchaseDialog(false);
                } else {
                    // HEIF falls back to JPEG below API 28
                    int fileType = which;
                    if (which == 3 && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        fileType = 1;
                    }
                    AppSettings.imageFileType.setValue(fileType);
                    activity.imageFileTypeView.setValueText(AppSettings.getImageFormatName(which));
                    activity.updateDependentVisibility(activity.imageFileTypeView);
                }
            }
        });
    }
}
