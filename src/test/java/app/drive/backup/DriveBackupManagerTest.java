/*
 * Runs DriveBackupManager against a local Drive server that keeps its files in a temporary folder,
 * with one account added and GET_ACCOUNTS granted. Each test sets manager.backup to choose backup
 * or restore, calls startSync, and steps through the dialogs with awaitDialog. awaitDialog idles
 * the main looper and also checks that the progress dialog has closed. The userPasscode setting
 * marks which backup a restore brought back.
 */
package app.drive.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.draroza.screenshottouch.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.setting.AppConfig;
import stubs.drive.DriveServer;

/**
 * Backup of the settings database to the Drive stand-in server and restore from it, as
 * MainActivity's backup menu runs them once an account is chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupManagerTest {

	/**
	 * A fresh folder for each test keeps files stored by the server from carrying over between
	 * tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Public so a test can stop the server early and set it to null, which tells tearDown there is
	 * nothing left to stop.
	 */
	public DriveServer server;
	public AppCompatActivity activity;

	@Before
	public void setUp() throws Exception {
		server = DriveServer.start(tmp.newFolder("drive"));
		// driveRootUrl sends the manager's requests to this server.
		AppConfig.driveRootUrl.setValue(server.url());
		Application app = RuntimeEnvironment.getApplication();
		// The account must exist on the device; a saved name that is not on the device opens the
		// chooser, as the last test shows.
		AccountManager.get(app).addAccountExplicitly(new Account("user@example.com", "com.google"), null, null);
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		// setup() moves the activity to the resumed state, so dialogs can be shown on it.
		activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Null when a test has already stopped the server itself.
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void backupOverwriteAndRestoreBringTheBackedUpSettingBack() throws Exception {
		// As MainActivity saves the account the chooser gave.
		activity.getPreferences(Context.MODE_PRIVATE).edit().putString("accountName", "user@example.com").commit();
		// The account name was committed to the activity's preferences before the manager is
		// built.
		DriveBackupManager manager = new DriveBackupManager(activity);

		// 1111 is the value in place before the first backup.
		AppConfig.userPasscode.setValue("1111");
		manager.backup = true;
		manager.startSync();
		// With null as previous, any dialog other than the progress dialog counts.
		Dialog done = awaitDialog(manager, null);
		assertEquals(activity.getString(R.string.drive_backup_succeeded), message(done));

		// A second backup asks before it overwrites the first one.
		AppConfig.userPasscode.setValue("2222");
		// Backing up 2222 while a backup exists brings up an overwrite question that names the
		// device model.
		manager.startSync();
		Dialog ask = awaitDialog(manager, done);
		assertTrue(message(ask).contains(Build.MODEL));
		((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Passing the question as previous keeps awaitDialog from returning it again.
		done = awaitDialog(manager, ask);
		assertEquals(activity.getString(R.string.drive_backup_succeeded), message(done));

		// 3333 is set after the last backup, so a restore that works must bring back 2222.
		AppConfig.userPasscode.setValue("3333");
		// With backup false, startSync restores.
		manager.backup = false;
		manager.startSync();
		// A restore also asks for confirmation before it replaces the settings.
		ask = awaitDialog(manager, done);
		((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		done = awaitDialog(manager, ask);
		assertEquals(activity.getString(R.string.drive_restore_succeeded), message(done));
		((AlertDialog) done).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the OK button posts, including starting an activity in this
		// package.
		shadowOf(Looper.getMainLooper()).idle();

		// The restored value is the second backup's, 2222, not 1111 or 3333.
		assertEquals("2222", AppConfig.userPasscode.getValue());
		assertEquals(activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void restoreWithoutBackupSaysNotFoundAndAFailedRequestReportsOnlyItsError() throws Exception {
		activity.getPreferences(Context.MODE_PRIVATE).edit().putString("accountName", "user@example.com").commit();
		DriveBackupManager manager = new DriveBackupManager(activity);
		// backup is not set here, and the result is the not-found message: a restore with nothing
		// backed up.
		manager.startSync();
		Dialog notFound = awaitDialog(manager, null);
		assertEquals(activity.getString(R.string.drive_file_not_found), message(notFound));

		// Stopping the server makes the next request fail; setting the field to null spares
		// tearDown a second stop.
		server.stop();
		server = null;
		manager.backup = true;
		manager.startSync();
		Dialog error = awaitDialog(manager, notFound);
		// The error text begins with a fixed prefix, followed by the error itself.
		assertTrue(message(error).startsWith("The following error occurred"));
		// Waiting and idling again shows that no later dialog replaces the error dialog, so a
		// failed request reports only once.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(error, ShadowDialog.getLatestDialog());
	}

	@Test
	public void savedAccountThatIsNotOnTheDeviceOpensTheChooser() {
		activity.getPreferences(Context.MODE_PRIVATE).edit().putString("accountName", "gone@example.com").commit();
		new DriveBackupManager(activity).startSync();
		// The chooser is started for a result with request code 1000, so the saved name that is
		// not on the device is not used.
		assertEquals(1000, shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}

	/**
	 * Runs the main looper until the task has shown a dialog other than its progress dialog and
	 * the one before.
	 */
	public static Dialog awaitDialog(DriveBackupManager manager, Dialog previous) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about 10 seconds; each round idles the main looper, so
		// results posted from the background work get shown.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog latest = ShadowDialog.getLatestDialog();
			// Skips the progress dialog and the previous dialog, which stays the latest until a
			// new one appears.
			if (latest != null && latest != previous && latest != manager.progressDialog && latest.isShowing()) {
				// A result dialog must only appear after the progress dialog is dismissed.
				assertFalse(manager.progressDialog.isShowing());
				return latest;
			}
			Thread.sleep(10);
		}
		// fail throws, so the null below is never returned.
		fail("no dialog");
		return null;
	}

	public static String message(Dialog dialog) {
		// android.R.id.message is the id of the view that holds an AlertDialog's message text.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}
}
