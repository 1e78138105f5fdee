/*
 * Launches whatever activity the manifest marks as LAUNCHER, after storing a filename prefix and
 * an image type. It then checks the start button's text and that the settings rows show the stored
 * values.
 */
package start;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.draroza.base.view.CommonSettingsView;
import com.draroza.screenshottouch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.screenshot.AppSettings;
import app.base.TestApp;
import app.setting.AppConfig;

/**
 * The app starts as the manifest joins it (start/robolectric.properties: the manifest's
 * application): the LAUNCHER activity shows the start button and the stored file settings.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void theLauncherActivityShowsTheStartButtonAndTheStoredFilenamePrefixAndType() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The running application must be the class the manifest names.
        assertEquals(app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).className, app.getClass().getName());
        // Marking the version check as done now keeps the daily check from being due during this
        // launch.
        AppConfig.lastVersionCheckTime.setValue(System.currentTimeMillis());
        AppSettings.filenamePrefix.setValue("Trip");
        // Type 0 is expected to show as "PNG" in the image type row.
        AppSettings.imageFileType.setValue(0);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded by name from the launch intent, so the test follows the manifest
        // rather than a fixed activity.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        TestApp.captureServiceStopped();
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        assertEquals(app.getString(R.string.start_monitoring_capture_action), ((TextView) activity.findViewById(R.id.start_service)).getText().toString());
        assertEquals("Trip", ((CommonSettingsView) activity.findViewById(R.id.filename_prefix)).getValueText());
        assertEquals("PNG", ((CommonSettingsView) activity.findViewById(R.id.image_file_type)).getValueText());
    }
}
