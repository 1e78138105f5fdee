/*
 * Sets external storage to a new temporary tree and opens the directory picker. It creates a
 * folder under the picker's first root, refreshes, and opens the folder by tapping its row. It
 * then selects the folder and checks the path returned as the result. settle is called after each
 * step, because listing runs on AppHandlers.executor and rows are laid out through the main
 * looper.
 */
package com.draroza.base.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draroza.screenshottouch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import app.tableview.DirectoryView;
import app.task.AppHandlers;

@RunWith(RobolectricTestRunner.class)
public class SelectDirectoryActivityTest {

    /** Lets the listing task finish and its rows be laid out. */
    private static void settle() throws Exception {
        // Waiting on an empty task lets listing work already queued on the executor run first.
        // Idling the looper then lets the results reach the list.
        AppHandlers.executor.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void selectReturnsTheOpenedDirectory() throws Exception {
        // The browser climbs from the app's external cache to the storage root: a temp directory.
        File storage = Files.createTempDirectory("storage").toFile();
        File external = new File(storage, "emulated/0/Android");
        external.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(external.toPath());
        // The mounted state is set together with the directory, so the storage reads as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        SelectDirectoryActivity activity = Robolectric.buildActivity(SelectDirectoryActivity.class).setup().get();
        settle();
        // The folder is made after the first listing, so only the refresh below can make it
        // appear.
        File picked = new File(activity.directoryBrowser.roots[0], "Pictures");
        picked.mkdirs();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh_directory);
        settle();

        // Tap the new folder's row, then Select.
        RecyclerView list = activity.directoryBrowser.current.list;
        // getChildCount counts only the rows currently laid out, so the folder must be among them.
        // Every row named Pictures gets clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.directory_name);
            if (name != null && "Pictures".contentEquals(name.getText())) {
                list.getChildAt(i).performClick();
            }
        }
        settle();
        DirectoryView opened = activity.directoryBrowser.current;
        // Opening the folder makes it the browser's current view, whose path is the folder's
        // absolute path.
        assertEquals(picked.getAbsolutePath(), opened.path);

        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.menu_select_directory);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // Select ends with RESULT_OK and the opened folder's absolute path in the path extra.
        assertEquals(picked.getAbsolutePath(), shadow.getResultIntent().getStringExtra("path"));
    }
}
