package com.draroza.screenshot.activity;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.draroza.screenshottouch.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.screenshot.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class WaterMarkSettingsActivityTest {

    @Test
    public void textAndPositionSetOnTheScreenAreStoredAsJsonOnPause() throws Exception {
        ActivityController<WaterMarkSettingsActivity> controller =
                Robolectric.buildActivity(WaterMarkSettingsActivity.class).setup();
        WaterMarkSettingsActivity activity = controller.get();

        activity.textView.performClick();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.editText)).setText("Shot (date)");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the first row offered is top left, stored as position 1
        activity.positionView.performClick();
        AlertDialog positions = (AlertDialog) ShadowDialog.getLatestDialog();
        positions.getListView().performItemClick(null, 0, 0);
        assertEquals("Top left", activity.positionView.getValueText());

        controller.pause();
        JSONObject json = new JSONObject(AppSettings.waterMarkSettings.getValue());
        assertEquals("Shot (date)", json.getString("text"));
        assertEquals(1, json.getInt("position"));
    }
}
