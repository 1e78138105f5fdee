/*
 * Drives ManageFolderActivity through Robolectric and checks the folder list stored in
 * AppSettings: names added through the input dialog, the free limit before the purchase prompt,
 * renaming by long press, reordering by dragging a row's handle, and the list rebuilt when a saved
 * one lacks the current folder. The helpers open the activity and confirm the latest dialog,
 * idling the main looper after each step so posted work has run before an assertion reads the
 * settings.
 */
package com.draroza.screenshot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.draroza.screenshottouch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import app.billing.RefundPolicy;
import app.screenshot.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class ManageFolderActivityTest {

    private static ManageFolderActivity open() {
        ManageFolderActivity activity = Robolectric.buildActivity(ManageFolderActivity.class).setup().get();
        // Running the messages posted during setup fills the list before a test touches its rows.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Confirms the latest input dialog with the given text. */
    private static void confirm(String text) {
        // Works on whichever dialog was shown last, so it must directly follow the click that
        // opened the input dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only valid while the add click opens the name dialog; the purchase prompt has no editText
     * for confirm to fill.
     */
    private static void add(ManageFolderActivity activity, String name) {
        activity.findViewById(R.id.add).performClick();
        confirm(name);
    }

    @Test
    public void threeFoldersAreFreeAndAFourthNeedsThePurchase() {
        ManageFolderActivity activity = open();
        add(activity, "Work");
        // A name already in the list, in any case, is refused.
        add(activity, "work");
        // Dismisses the dialog left showing after the refused name before the next add.
        ShadowDialog.getLatestDialog().dismiss();
        add(activity, "Games");
        // "Screenshot" is there from the start, so three names with "work" absent: the duplicate
        // check ignores case, and three is the free count.
        assertEquals(Arrays.asList("Screenshot", "Work", "Games"), AppSettings.getDirectoryList());

        // Unpaid, the fourth add opens the purchase prompt instead of the name dialog.
        activity.findViewById(R.id.add).performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNull(prompt.findViewById(R.id.editText));
        prompt.dismiss();
        // Dismissing the prompt adds nothing, so the list stays at three.
        assertEquals(3, AppSettings.getDirectoryList().size());

        // With this flag set the same add click opens the name dialog again, and a fourth folder
        // is accepted.
        RefundPolicy.hasRemovedAdsSetting.setValue(true);
        add(activity, "Travel");
        assertEquals(Arrays.asList("Screenshot", "Work", "Games", "Travel"), AppSettings.getDirectoryList());
    }

    @Test
    public void renameAndDragReorderAreSaved() {
        // Saving the list directly sets the starting rows without going through the dialogs.
        AppSettings.saveDirectoryList(new ArrayList<>(Arrays.asList("Screenshot", "Work", "Games")));
        ManageFolderActivity activity = open();
        RecyclerView list = activity.findViewById(R.id.recycler_view);

        // Long press renames; the current folder keeps being current under its new name.
        list.getChildAt(0).performLongClick();
        confirm("Shots");
        assertEquals(Arrays.asList("Shots", "Work", "Games"), AppSettings.getDirectoryList());
        assertEquals("Shots", AppSettings.getDirectoryName());
        shadowOf(Looper.getMainLooper()).idle();

        // Drag "Games" by its handle above "Work".
        View games = list.getChildAt(2);
        View handle = games.findViewById(R.id.drag_handle);
        // Centre of the handle in list coordinates: the row's offset in the list plus the handle's
        // offset in the row plus half its size.
        float x = games.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = games.getTop() + handle.getTop() + handle.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Six moves of a quarter row each, 20 ms apart, carry the pointer upward in steps; with a
        // 100-pixel row that is 25 pixels a step, 150 above the start after the sixth, the same
        // height the release uses.
        for (int i = 1; i <= 6; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE,
                    x, y - i * games.getHeight() * 0.25f, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP,
                x, y - games.getHeight() * 1.5f, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // Games and Work have swapped while Shots stays first, and the new order was saved.
        assertEquals(Arrays.asList("Shots", "Games", "Work"), AppSettings.getDirectoryList());
    }

    @Test
    public void aSavedListWithoutTheCurrentFolderKeepsEveryFolder() {
        // Reading back puts "Screenshot" in front of the two saved names, dropping neither.
        AppSettings.saveDirectoryList(new ArrayList<>(Arrays.asList("Work", "Games")));
        assertEquals(Arrays.asList("Screenshot", "Work", "Games"), AppSettings.getDirectoryList());
    }
}
