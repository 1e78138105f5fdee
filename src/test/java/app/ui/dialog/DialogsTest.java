/*
 * Checks two dialog helpers. The dialog from Dialogs.showConfirm is shown, and its positive button
 * runs the second listener rather than the first, then dismisses the dialog. InputDialog passes
 * its maxLines to the EditText it shows.
 */
package app.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.draroza.screenshottouch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A plain Application keeps the app's own startup code out of these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogsTest {

    @Test
    public void showConfirmIsShownAndItsPositiveButtonRunsThePositiveListener() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Index 0 records the first listener and index 1 records the second.
        final boolean[] ran = new boolean[2];
        AlertDialog dialog = Dialogs.showConfirm(activity, R.string.input_value_empty,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ran[0] = true;
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ran[1] = true;
                    }
                });
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click handling and dismissal that the button posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // Only the second listener passed to showConfirm acts as the positive one.
        assertFalse(ran[0]);
        assertTrue(ran[1]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anInputDialogKeepsALimitOfSeveralLines() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        InputDialog input = new InputDialog(activity);
        // Set before show(), which builds the view that uses it.
        input.maxLines = 3;
        // show() returns the dialog it displays, so the EditText is looked up in that dialog.
        EditText editText = input.show().findViewById(R.id.editText);
        assertEquals(3, editText.getMaxLines());
    }
}
