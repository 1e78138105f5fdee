/*
 * Checks that MainActivity, launched against a local backend whose reply reports a version code
 * one above the app's own, stores that version and the alert flag in AppConfig and shows a dialog
 * whose message is the server's description. The test clears settings, starts the backend with the
 * JSON reply, launches the activity and passes newVersionDialogShown to Backend.waitFor, then
 * stops the server before asserting what was stored.
 */
package com.draroza.screenshot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.setting.AppConfig;
import app.setting.Setting;
import app.util2.AppUtils;
import backend.Backend;
import app.base.TestApp;
import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityVersionCheckTest {
    @Test
    public void aNewerServerVersionIsStoredAndShowsTheNewVersionDialog() throws Exception {
        // Clearing every setting first removes any version kept by an earlier test, so the stored
        // value can only come from this run's reply.
        Setting.clearAll();
        // The reply always names a newer version: a running version code of 41 makes the server
        // report 42.
        int next = AppUtils.getVersionCode() + 1;
        BackendServer server = Backend.start("{\"server_version\": " + next
                + ", \"show_new_version_alert\": true, \"new_version_description\": \"Version two is out\"}");
        TestApp.captureServiceStopped();
        Robolectric.buildActivity(MainActivity.class).setup();
        Backend.waitFor(() -> newVersionDialogShown());
        server.stop();

        assertEquals(next, AppConfig.serverVersion.getValue());
        assertTrue(AppConfig.showNewVersionAlert.getValue());
    }

    /**
     * Scans every dialog Robolectric has recorded as shown and returns true only for one still
     * showing whose standard message view holds exactly the server's description; dialogs without
     * such a view are skipped.
     */
    static boolean newVersionDialogShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null && "Version two is out".equals(message.getText().toString())) {
                return true;
            }
        }
        return false;
    }
}
