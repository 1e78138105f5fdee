/*
 * Checks RecordingSettingsActivity: clicking the recording switch flips
 * AppSettings.enableRecordingScreen and the view's check state and sends one local broadcast with
 * action "ACTION_NOTIFICATION_UPDATE", and choosing a frame rate from its list dialog stores the
 * number, shows it as the row's value and closes the dialog. A fresh activity is built before each
 * test.
 */
package com.draroza.screenshot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.screenshot.AppSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Pending until ResolutionHelper compiles (capture) and error_unknown exists.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingSettingsActivityTest {
    RecordingSettingsActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(RecordingSettingsActivity.class).setup().get();
    }

    @Test
    public void togglingRecordingStoresItAndAsksForANotificationUpdate() {
        // Collects each broadcast with that action; registered before the click so none is missed.
        final List<Intent> updates = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter("ACTION_NOTIFICATION_UPDATE"));
        // Only the flip is checked, so the test holds whatever value was stored before.
        boolean before = AppSettings.enableRecordingScreen.getValue();

        activity.enableRecordingView.performClick();
        // LocalBroadcastManager delivers through a main-thread handler, so idling is what brings
        // the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(!before, AppSettings.enableRecordingScreen.getValue());
        assertEquals(!before, activity.enableRecordingView.isChecked());
        // One click sends exactly one update request.
        assertEquals(1, updates.size());
    }

    @Test
    public void choosingAFrameRateStoresItAndShowsItsLabel() {
        activity.frameRateView.performClick();
        AlertDialog rates = (AlertDialog) ShadowDialog.getLatestDialog();
        // 60, 50, 40, 35, 30, 25: the sixth row
        rates.getListView().performItemClick(null, 5, 0);

        assertEquals(25, (int) AppSettings.recordingFrameRate.getValue());
        assertEquals("25", activity.frameRateView.getValueText());
        // The dialog closes itself once a rate is picked.
        assertTrue(!rates.isShowing());
    }
}
