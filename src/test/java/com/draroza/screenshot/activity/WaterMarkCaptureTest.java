/*
 * Sets a watermark through WaterMarkSettingsActivity, with the switch on, text "WWWW" and the
 * first position in the list, and checks the JSON stored in AppSettings.waterMarkSettings after
 * pause. It then saves a black 600 by 400 bitmap as PNG with SaveImageTask and checks that white
 * pixels appear in the top-left quarter of the saved file and none in the bottom-right quarter.
 * Storage permissions are granted before saving, and the test waits on the task's status.
 */
package com.draroza.screenshot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.draroza.screenshottouch.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.capture.SaveImageTask;
import app.permission.PermissionUtils;
import app.screenshot.AppSettings;
import backend.Backend;

import java.io.File;
import java.nio.file.Files;

/**
 * Pending until SaveImageTask (app ring) compiles; it then replaces WaterMarkSettingsActivityTest,
 * whose path it repeats.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaterMarkCaptureTest {

    @Test
    public void aCaptureCarriesTheWatermarkSetOnTheScreenInTheChosenCorner() throws Exception {
        // The thumbnail toast (mode 1) has no text, which Robolectric's toast refuses.
        AppSettings.actionAfterCapture.setValue(0);
        ActivityController<WaterMarkSettingsActivity> controller =
                Robolectric.buildActivity(WaterMarkSettingsActivity.class).setup();
        WaterMarkSettingsActivity activity = controller.get();
        activity.enableWaterMarkView.performClick();
        activity.textView.performClick();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.editText)).setText("WWWW");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // top left
        activity.positionView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The JSON is read only after pause, so the assertions see what the activity has stored by
        // then.
        controller.pause();
        JSONObject json = new JSONObject(AppSettings.waterMarkSettings.getValue());
        assertEquals("WWWW", json.getString("text"));
        // Picking list index 0 stores position 1, one more than the index.
        assertEquals(1, json.getInt("position"));

        // Granted so the task can write the file it saves.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.storagePermissions);
        // PNG keeps the pixels as drawn
        AppSettings.imageFileType.setValue(0);
        Bitmap shot = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        // A black background means any pure white pixel comes from the watermark.
        shot.eraseColor(Color.BLACK);
        final SaveImageTask task = new SaveImageTask(activity, null, shot);
        task.execute();
        // Polls the task's status until it reports FINISHED, and only then reads task.path.
        Backend.waitFor(() -> task.status == AsyncTask.Status.FINISHED);

        byte[] bytes = Files.readAllBytes(new File(task.path).toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // For a saved 600 by 400 image, w is 300 and h is 200, so the checks cover x 0 to 299 by y
        // 0 to 199, then x 300 to 599 by y 200 to 399.
        int w = saved.getWidth() / 2;
        int h = saved.getHeight() / 2;
        // the default text colour is white
        assertTrue(hasWhite(saved, 0, 0, w, h));
        assertFalse(hasWhite(saved, w, h, saved.getWidth(), saved.getHeight()));
    }

    /**
     * Scans the half-open rectangle row by row and returns at the first pixel exactly equal to
     * opaque white, so softened grey edge pixels do not count.
     */
    static boolean hasWhite(Bitmap bitmap, int left, int top, int right, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (bitmap.getPixel(x, y) == Color.WHITE) {
                    return true;
                }
            }
        }
        return false;
    }
}
