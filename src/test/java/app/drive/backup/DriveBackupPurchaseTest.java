/*
 * Starts MainActivity with the capture service stopped, opens the backup menu and picks the backup
 * item, then checks that without a purchase the purchase dialog shows and no Drive backup helper
 * is created.
 */
package app.drive.backup;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.draroza.screenshot.activity.MainActivity;
import com.draroza.screenshottouch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import app.base.TestApp;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drive backup is part of the purchase: unpaid, the backup menu item opens the purchase dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupPurchaseTest {

	@Test
	public void unpaidBackupOpensThePurchaseDialog() {
		// Called before the activity is built, so the activity starts with the capture service
		// stopped.
		TestApp.captureServiceStopped();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.backup_restore_settings).performClick();
		// The list dialog opened by the backup button is the latest dialog shown.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 is "backup_data_file".
		menu.getListView().performItemClick(null, 1, 1);
		// Idling runs the work that the item click posts to the main looper.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(activity.purchaseDialog.isShowing());
		// driveBackupHelper stays null, so no Drive work was started.
		assertNull(activity.driveBackupHelper);
	}
}
