package app.screenshot.ui;

import android.os.Environment;

import com.draroza.screenshot.activity.MainActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The file a camera app writes its photo into (MainActivity's camera menu item); the viewer
 * opens it afterwards from currentPhotoPath.
 */
public class ScreenshotFileCreator {
    public final MainActivity activity;
    public String currentPhotoPath;

    public ScreenshotFileCreator(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * An empty file with a time-stamped name in the app's own pictures folder, which the
     * FileProvider shares.
     */
    public File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }
}
