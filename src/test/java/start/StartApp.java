/*
 * Starts the manifest's application and LAUNCHER activity under Robolectric, with the backend and
 * Drive servers running on loopback and the app's URL settings pointed at them, then reports what
 * the screen shows. The servers are started and the settings written before the activity is built,
 * so the app's first requests already reach them. printTexts walks the view tree, find locates the
 * toolbar for the menu, and draw saves the main window and each open dialog as PNG files in
 * target/start.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.draroza.base.view.CommonSettingsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.setting.AppConfig;
import backend.BackendServer;
import app.base.TestApp;
import stubs.drive.DriveServer;

/**
 * The start command (README, "Start"): starts the app in its host here, Robolectric, as a phone
 * would: the application the manifest names, then the manifest's LAUNCHER activity, with the stub
 * servers running (backend.BackendServer answering from stubs/server/backend/version.json,
 * stubs.drive.DriveServer keeping its files in target/start/drive) and the app's server settings
 * pointed at them. It prints the texts the screen shows (the window, the dialogs open on it and
 * the menu) and draws each window into a PNG in target/start.
 *
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String manifestApplication = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).className;
        // Fails at once if Robolectric created an application class other than the manifest's,
        // since nothing printed afterwards would then be the app's.
        if (!app.getClass().getName().equals(manifestApplication)) {
            throw new AssertionError("running " + app.getClass().getName() + ", the manifest names " + manifestApplication);
        }
        File out = new File("target/start");
        out.mkdirs();

        BackendServer backend = new BackendServer(new File("stubs/server/backend/version.json"), null);
        // Port 0 lets the system pick a free port; start returns the base URL with that port,
        // which becomes the backend setting.
        AppConfig.backendUrl.setValue(backend.start(0));
        DriveServer drive = DriveServer.start(new File(out, "drive"));
        AppConfig.driveRootUrl.setValue(drive.url());
        System.out.println("application: " + manifestApplication);
        System.out.println("backend stand-in: " + AppConfig.backendUrl.getValue());
        System.out.println("drive stand-in: " + AppConfig.driveRootUrl.getValue());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher activity: " + launch.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        TestApp.captureServiceStopped();
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // The daily version check answers from the backend stand-in; what it posts runs here.
        for (int i = 0; i < 30; i++) {
            // Thirty rounds of idling with 50 ms sleeps give background work about 1.5 seconds to
            // post its results, and each idle then runs them on the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        System.out.println();
        System.out.println("== window");
        View window = activity.getWindow().getDecorView();
        printTexts(window);
        Toolbar actionBar = find(window, Toolbar.class);
        // A toolbar in the window supplies the menu; without one the activity's options menu is
        // used, and when neither exists no menu line is printed.
        Menu menu = actionBar != null ? actionBar.getMenu() : shadowOf(activity).getOptionsMenu();
        if (menu != null) {
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                // Hidden items are left out, and the visible titles are joined with " | " in menu
                // order.
                if (item.isVisible()) {
                    titles.add(String.valueOf(item.getTitle()));
                }
            }
            System.out.println("== menu: " + String.join(" | ", titles));
        }
        System.out.println("picture: " + draw(window, new File(out, "main_window.png")));

        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs keeps dialogs that were shown at any time, so closed ones are
            // skipped; n counts only open ones, giving dialog_1.png, dialog_2.png and so on
            // without gaps.
            if (dialog.isShowing()) {
                n++;
                View dialogWindow = dialog.getWindow().getDecorView();
                System.out.println();
                System.out.println("== dialog " + n);
                printTexts(dialogWindow);
                System.out.println("picture: " + draw(dialogWindow, new File(out, "dialog_" + n + ".png")));
            }
        }

        // The servers are stopped only when nothing above threw.
        backend.stop();
        drive.stop();
    }

    /**
     * One line a text in screen order; a settings row is one line: its subject, value and check.
     */
    static void printTexts(View view) {
        // A view that is not shown is skipped together with its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // A settings row is tested before TextView and ViewGroup, so its own text views are
        // printed once as one line and never again as children; a row with subject Prefix, value
        // Trip and a visible unchecked box prints "  Prefix: Trip [ ]".
        if (view instanceof CommonSettingsView) {
            CommonSettingsView row = (CommonSettingsView) view;
            if (row.titleView.isShown()) {
                System.out.println("-- " + row.titleView.getText());
            }
            if (row.subjectTextView.isShown()) {
                StringBuilder line = new StringBuilder("  " + row.subjectTextView.getText());
                if (row.valueTextView.isShown()) {
                    line.append(": ").append(row.valueTextView.getText());
                }
                if (row.checkBox.isShown()) {
                    line.append(row.checkBox.isChecked() ? " [x]" : " [ ]");
                }
                if (row.descriptionView.isShown()) {
                    line.append(" (").append(row.descriptionView.getText()).append(")");
                }
                System.out.println(line);
            }
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                // Checked buttons get "(o) ", unchecked ones "( ) ", and other text views no mark;
                // empty texts print nothing.
                String mark = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "(o) " : "( ) ") : "";
                System.out.println(mark + text);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited in index order, so texts come out depth first in layout order.
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    /**
     * Depth-first search that returns the view itself when it has the type, otherwise the first
     * match among its descendants in child order, or null if there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String draw(View view, File file) throws Exception {
        // The bitmap takes the view's laid-out size, so the view must already be measured; with
        // this class's w411dp-h820dp-xhdpi qualifiers, at twice mdpi density, a full-screen window
        // is 822 x 1640 pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        // Returns the path with the size, for example "target/start/main_window.png (822 x 1640)".
        return file.getPath() + " (" + view.getWidth() + " x " + view.getHeight() + ")";
    }
}
