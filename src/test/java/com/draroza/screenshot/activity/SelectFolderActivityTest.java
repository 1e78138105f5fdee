/*
 * Exercises the folder picker that SelectFolderActivity shows as the fragment tagged "dialog",
 * with the list saved as Screenshot and Work. A short press on a row's capture button makes Work
 * the save folder, leaves a request with the NOTIFICATION trigger and finishes the activity; a
 * long press does the same while keeping Screenshot as the folder to restore; and the checkbox
 * follows the adapter's showCheckbox flag. The static capture state is reset before each test so
 * no request carries over.
 */
package com.draroza.screenshot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draroza.screenshot.service.CaptureService;
import com.draroza.screenshottouch.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import app.capture.CaptureManager;
import app.capture.CaptureTrigger;
import app.screenshot.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class SelectFolderActivityTest {

    @Before
    public void reset() {
        // Both are static, so a request or running flag from an earlier test would otherwise still
        // be set here.
        CaptureManager.instance = null;
        CaptureService.running = false;
    }

    private static SelectFolderActivity.SelectFolderDialog open() {
        AppSettings.saveDirectoryList(new ArrayList<>(Arrays.asList("Screenshot", "Work")));
        SelectFolderActivity activity = Robolectric.buildActivity(SelectFolderActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (SelectFolderActivity.SelectFolderDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /** The capture button on the row that shows the folder. */
    private static View captureButton(SelectFolderActivity.SelectFolderDialog dialog, String folder) {
        RecyclerView list = dialog.folderList.recyclerView;
        // A fixed 480 by 800 measure and layout make RecyclerView create its child rows; without a
        // layout pass getChildCount can be zero.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Finds the row by its shown folder name and fails the test with an AssertionError when no
        // row shows it.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (folder.equals(((TextView) row.findViewById(R.id.directory_name)).getText().toString())) {
                return row.findViewById(R.id.select_capture);
            }
        }
        throw new AssertionError("no row for " + folder);
    }

    @Test
    public void captureButtonSavesIntoThatFolder() {
        SelectFolderActivity.SelectFolderDialog dialog = open();
        captureButton(dialog, "Work").performClick();

        assertEquals("Work", AppSettings.getDirectoryName());
        // A capture started from this button carries the NOTIFICATION trigger.
        assertEquals(CaptureTrigger.NOTIFICATION, CaptureManager.instance.request.trigger);
        assertTrue(dialog.getActivity().isFinishing());
    }

    @Test
    public void longPressOnCaptureKeepsTheCurrentFolderForRestore() {
        SelectFolderActivity.SelectFolderDialog dialog = open();
        captureButton(dialog, "Work").performLongClick();

        assertEquals("Work", AppSettings.getDirectoryName());
        // The restore value holds the folder that was current before the press.
        assertEquals("Screenshot", AppSettings.directoryNameForRestore.getValue());
        assertEquals(CaptureTrigger.NOTIFICATION, CaptureManager.instance.request.trigger);
    }

    @Test
    public void theCheckboxFollowsItsFlagAndARowsLongPressIsConsumed() {
        SelectFolderActivity.SelectFolderDialog dialog = open();
        View row = (View) captureButton(dialog, "Work").getParent();
        assertEquals(View.VISIBLE, row.findViewById(R.id.checkbox).getVisibility());
        // Changing the flag needs notifyDataSetChanged to rebind the rows, and captureButton lays
        // the list out again, so the row is fetched anew.
        dialog.folderList.showCheckbox = false;
        dialog.folderList.adapter.notifyDataSetChanged();
        row = (View) captureButton(dialog, "Work").getParent();
        assertEquals(View.GONE, row.findViewById(R.id.checkbox).getVisibility());

        // Consumed, so no click follows it on release.
        assertTrue(row.performLongClick());
        assertEquals("Work", AppSettings.getDirectoryName());
    }
}
