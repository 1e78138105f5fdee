/*
 * Drives MainActivity's settings screen by clicking its views and the dialogs they open. The tests
 * then check the stored AppSettings, AppConfig or RefundPolicy values and the shown labels. start
 * marks the capture service stopped through TestApp, builds the activity through a controller kept
 * in a field, and idles the main looper. latestDialog idles before reading the newest dialog, and
 * clickItem clicks a list entry and idles again. One test delivers an activity result by hand to
 * check how a picked document uri becomes a file path for the viewer.
 */
package com.draroza.screenshot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.draroza.base.view.CommonSettingsView;
import com.draroza.screenshot.service.CaptureService;
import com.draroza.screenshottouch.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.TimeUnit;

import app.billing.RefundPolicy;
import app.capture.CaptureManager;
import app.permission.PermissionUtils;
import app.screenshot.AppSettings;
import app.setting.AppConfig;
import app.base.TestApp;
import io.apptik.widget.MultiSlider;

/**
 * The main settings screen, driven as a user taps it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so a test can pause, stop and destroy the activity before starting another, and so a
     * later check can read the current instance.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() {
        // The daily version check is MainActivityVersionCheckTest's: none runs here.
        AppConfig.lastVersionCheckTime.setValue(System.currentTimeMillis());
    }

    MainActivity start() {
        // Called before the build, so the activity is set up with the service marked as stopped.
        TestApp.captureServiceStopped();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /**
     * Runs everything posted to the main looper. Dialogs and results posted there appear only
     * after this.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latestDialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks with the position also used as the id, then idles so whatever the click shows or
     * posts is in place.
     */
    static void clickItem(AlertDialog dialog, int position) {
        dialog.getListView().performItemClick(null, position, position);
        idle();
    }

    @Test
    public void theStartButtonAsksStorageThenOverlayThenScreenCaptureAndStartsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        start();
        activity.startServiceView.performClick();
        // Pressing start first requests permissions with request code 103, the storage step named
        // in the test.
        assertEquals(103, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(PermissionUtils.storagePermissions);
        // The grant result is delivered by hand. Both values are 0, which is
        // PackageManager.PERMISSION_GRANTED, and the next activity for result is started with code
        // 102.
        activity.onRequestPermissionsResult(103, PermissionUtils.storagePermissions, new int[]{0, 0});
        ShadowActivity.IntentForResult overlay = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(102, overlay.requestCode);

        // Overlay access is switched on in the shadow settings before the result comes back.
        // Idling the looper for one second then lets delayed work run, after which the consent
        // request with code 101 is started.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(overlay.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(101, consent.requestCode);

        // An OK result with an intent makes that intent CaptureManager's projection intent, starts
        // CaptureService and changes the button to stop.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent("consent"));
        assertEquals("consent", CaptureManager.getInstance(activity).projectionIntent.getAction());
        assertEquals(CaptureService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(activity.getString(R.string.stop_monitoring), activity.startServiceView.getText().toString());
    }

    @Test
    public void theFilenamePrefixIsStoredSanitisedAndAnEmptyOneShowsNotSet() {
        start();
        activity.filenamePrefixView.performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(" Trip:1 ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Trip_1", AppSettings.filenamePrefix.getValue());
        assertEquals("Trip_1", activity.filenamePrefixView.getValueText());

        // An empty prefix is accepted: names are then the date alone.
        activity.filenamePrefixView.performClick();
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("", AppSettings.filenamePrefix.getValue());
        assertEquals(activity.getString(R.string.not_set), activity.filenamePrefixView.getValueText());
    }

    @Test
    public void webpNeedsThePurchase() {
        start();
        activity.imageFileTypeView.performClick();
        // Entry 2 of the file type list is WEBP. Without the purchase, the stored type reads 1
        // rather than 2, and a prompt naming WEBP offers the purchase.
        clickItem(latestDialog(), 2);
        assertEquals(1, AppSettings.imageFileType.getValue());
        AlertDialog prompt = latestDialog();
        assertTrue(((TextView) prompt.findViewById(android.R.id.message)).getText().toString().contains("WEBP"));
        assertEquals(activity.getString(R.string.purchase), prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        prompt.dismiss();
        // Once ads are marked removed, the same choice is stored as 2 and labelled WEBP.
        RefundPolicy.hasRemovedAdsSetting.setValue(true);
        activity.imageFileTypeView.performClick();
        clickItem(latestDialog(), 2);
        assertEquals(2, AppSettings.imageFileType.getValue());
        assertEquals("WEBP", activity.imageFileTypeView.getValueText());
    }

    @Test
    public void theBannerShowsUnpaidAndStaysEmptyOnceAdsAreRemoved() {
        start();
        assertTrue(activity.adBanner.adSlot.isInflatedAndVisible());
        // The first activity goes through pause, stop and destroy before a second one is started.
        controller.pause().stop().destroy();

        RefundPolicy.hasRemovedAdsSetting.setValue(true);
        // With the removed-ads flag set before start, the ad slot is not inflated and visible.
        start();
        assertFalse(activity.adBanner.adSlot.isInflatedAndVisible());
    }

    @Test
    public void theControlNotificationDialogStoresTheChoiceAndPostsOrRemovesTheIdleNotification() {
        start();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        activity.controlNotificationOptionsView.performClick();
        Dialog dialog = latestDialog();

        // Each choice takes effect on its own click, with no confirm button. The idle notification
        // is looked up under the id R.string.app_name.
        dialog.findViewById(R.id.show_control_always).performClick();
        assertEquals(1, AppSettings.controlNotificationType.getValue());
        assertNotNull(shadowOf(notifications).getNotification(R.string.app_name));

        dialog.findViewById(R.id.show_control_only_service).performClick();
        assertEquals(0, AppSettings.controlNotificationType.getValue());
        assertNull(shadowOf(notifications).getNotification(R.string.app_name));
    }

    @Test
    public void resetAllSettingsRestoresTheDefaultsAndTellsTheService() {
        AppSettings.filenamePrefix.setValue("Mine");
        start();
        // A one-element array lets the anonymous receiver record that it ran.
        final boolean[] told = new boolean[1];
        // The receiver listens on the local broadcast manager for the reset action, which is how
        // the test sees that the service was told.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told[0] = true;
            }
        }, new IntentFilter("ACTION_RESET_ALL_SETTINGS_TO_DEFAULT"));

        activity.findViewById(R.id.backup_restore_settings).performClick();
        // Entry 0 of the backup and restore list is the reset, and the positive button of the
        // following dialog performs it.
        clickItem(latestDialog(), 0);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Screenshot is the default prefix and replaces the Mine set before start. The label is
        // read from the controller's current activity.
        assertEquals("Screenshot", AppSettings.filenamePrefix.getValue());
        assertTrue(told[0]);
        assertEquals("Screenshot", controller.get().filenamePrefixView.getValueText());
    }

    @Test
    public void theLowStorageAndToastDurationDialogsStoreTheirValues() {
        start();
        activity.lowStorageWarningView.performClick();
        AlertDialog dialog = latestDialog();
        MultiSlider slider = dialog.findViewById(R.id.range_slider);
        // The dialog opens with the limits stored until now, 150 on thumb 0 and 300 on thumb 1.
        assertEquals(150, slider.getThumb(0).getValue());
        assertEquals(300, slider.getThumb(1).getValue());

        slider.getThumb(1).setValue(500);
        slider.getThumb(0).setValue(100);
        // The warning text follows thumb 1, here showing 500.
        assertEquals(activity.getString(R.string.warning_size_fmt, 500), ((TextView) dialog.findViewById(R.id.warning_size)).getText().toString());
        CommonSettingsView block = dialog.findViewById(R.id.block_capture_when_low_storage);
        // One click on the block option leaves blocking off once the dialog is saved.
        block.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Thumb 0 is saved as the block size and thumb 1 as the warning size.
        assertEquals(100, AppSettings.blockCapturingStorageSize.getValue());
        assertEquals(500, AppSettings.warningStorageSize.getValue());
        assertFalse(AppSettings.blockCapturingWhenStorageLow.getValue());

        activity.toastDurationView.performClick();
        // Entry 3 of the duration list stores 200 ms and shows the dot_two_second text.
        clickItem(latestDialog(), 3);
        assertEquals(200, AppSettings.toastDurationMillis.getValue());
        assertEquals(activity.getString(R.string.dot_two_second), activity.toastDurationView.getValueText());
    }

    @Test
    public void anImagePickedFromDownloadsByItsPathOpensInTheViewer() {
        start();
        // The system's downloads provider, whose document ids may hold a raw path.
        String authority = "com.android.providers.downloads.documents";
        ResolveInfo downloads = new ResolveInfo();
        downloads.providerInfo = new ProviderInfo();
        downloads.providerInfo.authority = authority;
        // A resolve entry for the documents provider interface with this authority makes the
        // package manager report the provider, so the uri can be recognised as a document uri.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), downloads);
        // The document id is raw: followed by a file path, and that path is what the viewer must
        // receive.
        Uri picked = DocumentsContract.buildDocumentUri(authority, "raw:/sdcard/Download/shot.png");

        // The result goes straight to onActivityResult with request code 7702 and the picked uri
        // as its data.
        activity.onActivityResult(7702, Activity.RESULT_OK, new Intent().setData(picked));

        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("/sdcard/Download/shot.png", viewer.getStringExtra("path"));
    }
}
