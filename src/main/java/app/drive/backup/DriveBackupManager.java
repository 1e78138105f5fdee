/*
 * Backs up the app's common.db database to the app-data space of Google Drive and restores it from
 * there. startSync checks Play services, then an account, then a network, and launches a backup or
 * a restore task depending on the backup flag. Each task first runs in check mode: it looks up
 * backup.db and, if one exists, passes its date and model on through a BackupVersionException so a
 * confirm dialog can ask the user. The dialog's listener clears checkOnly and executes the task
 * again to do the transfer. Errors that escape runRequest cancel the task and are reported in
 * onCancelled; errors caught inside it are shown by onPostExecute.
 */
package app.drive.backup;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.draroza.screenshottouch.R;

import app.database.CommonDatabase;
import app.permission.PermissionUtils;
import app.setting.AppConfig;
import app.task.BackgroundTask;
import app.ui.FileUtils;
import app.ui.dialog.Dialogs;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DriveBackupManager {

	/**
	 * OAuth scopes requested for the account credential: file metadata and the hidden per-app data
	 * folder that both tasks read and write.
	 */
	public static final String[] DRIVE_SCOPES = {
			"https://www.googleapis.com/auth/drive.metadata",
			"https://www.googleapis.com/auth/drive.appdata"
	};

	public final Context context;
	public final Activity activity;
	/**
	 * Chooses the task startSync launches once every check passes: true uploads, false restores;
	 * set it before calling startSync.
	 */
	public boolean backup;
	/**
	 * Shared by both tasks: shown in onPreExecute and hidden in onPostExecute or onCancelled.
	 */
	public ProgressDialog progressDialog;
	public GoogleAccountCredential credential;

	public DriveBackupManager(Activity activity) {
		this.context = this.activity = activity;

		// Not cancelable, so the user can't dismiss it while a Drive request is still running.
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.calling_drive_api));
		progressDialog.setCancelable(false);

		// Initialize credentials and service object.
		credential = GoogleAccountCredential
				.usingOAuth2(activity.getApplicationContext(), Arrays.asList(DRIVE_SCOPES))
				.setBackOff(new ExponentialBackOff());
	}

	/**
	 * Each failed check shows a dialog or starts a request and returns. The sync goes on only when
	 * startSync is called again, except when a saved account name is found, which re-runs it
	 * directly.
	 */
	public final void startSync() {
		final int availabilityStatus = GoogleApiAvailability.getInstance()
				.isGooglePlayServicesAvailable(activity);
		boolean availabilityOk = availabilityStatus == ConnectionResult.SUCCESS;
		if (!availabilityOk) {
			GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
			int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(
					activity);
			if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
				// Only errors the user can resolve get a dialog; any other status ends the sync
				// with no message.
				GoogleApiAvailability.getInstance().getErrorDialog(activity,
						connectionStatusCode,
						1002).show();
			}
		} else if (credential.getSelectedAccountName() == null) {
			boolean permissionOk = PermissionUtils.hasPermission(Manifest.permission.GET_ACCOUNTS);
			if (!permissionOk) {
				// With the permission missing, the sync stops after the request; nothing in this
				// method waits for the answer.
				ActivityCompat.requestPermissions(activity,
						new String[]{Manifest.permission.GET_ACCOUNTS},
						1003);
			}
			if (permissionOk) {
				String accountName = activity.getPreferences(Context.MODE_PRIVATE)
						.getString("accountName", null);
				// A saved account name is set on the credential, and the recursive call re-runs
				// the checks with it set. A saved account that is not on the device leaves none
				// selected, so the chooser opens instead.
				if (accountName != null) {
					credential.setSelectedAccountName(accountName);
				}
				if (credential.getSelectedAccountName() != null) {
					startSync();
				} else {
					// Request code 1000 marks the account chooser's result for the activity.
					activity.startActivityForResult(
							credential.newChooseAccountIntent(),
							1000);
				}
			}
		} else {
			ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(
					Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = manager.getActiveNetworkInfo();
			// getActiveNetworkInfo returns null when no network is active, which counts as no
			// connection.
			boolean hasConnection = networkInfo != null && networkInfo.isConnected();
			if (!hasConnection) {
				String s = context.getString(R.string.error_network);
				Dialogs.showMessage(activity, s);
			} else {
				if (backup) {
					new DriveBackupTask(credential).execute();
				} else {
					new DriveRestoreTask(credential).execute();
				}
			}
		}
	}

	/**
	 * Used as a signal more than an error: it carries the metadata of the existing backup from
	 * runRequest to onPostExecute.
	 */
	public class BackupVersionException extends RuntimeException {
		public String model, backupDate;
		public int dbVersion;

		public BackupVersionException(String model, String backupDate, String dbVersion) {
			super("");
			this.model = model;
			this.backupDate = backupDate;
			// dbVersion stays 0 when the property is missing or not a number, e.g. "abc" gives 0
			// while "2" gives 2.
			if (dbVersion != null) {
				try {
					this.dbVersion = Integer.parseInt(dbVersion);
				} catch (Exception ignore) {
				}
			}
		}
	}

	/**
	 * Builds its own Drive client from the credential. doInBackground stores any exception from
	 * runRequest in error and cancels the task, so onCancelled reports it instead of
	 * onPostExecute.
	 */
	public abstract class DriveTask extends BackgroundTask {
		public com.google.api.services.drive.Drive drive = null;
		public Exception error = null;

		public DriveTask(
				GoogleAccountCredential credential) {
			HttpTransport transport = AndroidHttp.newCompatibleTransport();
			JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
			drive = new com.google.api.services.drive.Drive.Builder(
					transport, jsonFactory, credential)
					.setApplicationName("Checklist")
					.setRootUrl(AppConfig.driveRootUrl.getValue())
					.build();
		}

		@Override
		public void onPreExecute() {
			DriveBackupManager.this.progressDialog.show();
		}

		@Override
		public Object doInBackground(Object[] params) {
			List<String> output = null;
			try {
				output = runRequest();
			} catch (Exception e) {
				error = e;
				cancel(true);
			}
			return output;
		}

		public abstract List<String> runRequest() throws IOException;

		@Override
		public void onCancelled() {
			DriveBackupManager.this.progressDialog.hide();
			if (error != null) {
				// Play services trouble gets the resolution dialog; an auth error that needs
				// consent launches its intent with request code 1001.
				if (error instanceof GooglePlayServicesAvailabilityIOException) {
					GoogleApiAvailability.getInstance().getErrorDialog(activity,
							((GooglePlayServicesAvailabilityIOException) error)
									.getConnectionStatusCode(),
							1002).show();
				} else if (error instanceof UserRecoverableAuthIOException) {
					activity.startActivityForResult(
							((UserRecoverableAuthIOException) error).getIntent(),
							1001);
				} else {
					Dialogs.showMessage(activity,
							"The following error occurred:\n" + error.getMessage());
				}
			} else {
				// Cancelled without an error.
				Dialogs.showMessage(activity, "Request cancelled.");
			}
		}
	}

	public class DriveRestoreTask extends DriveTask {
		public DriveRestoreTask(
				GoogleAccountCredential credential) {
			super(credential);
		}

		/**
		 * True on the first run, which only reads the existing backup's metadata;
		 * RestoreConfirmListener sets it false before the second run.
		 */
		public boolean checkOnly = true;

		// Gives the dialog listeners access to the enclosing manager.
		public final DriveBackupManager outer = DriveBackupManager.this;

		@Override
		public List<String> runRequest() throws IOException {
			OutputStream outputStream = null;

			// Finds backup.db in the app-data folder; when several match, only the first is used.
			FileList result = drive.files().list()
					.setQ("name='backup.db'")
					.setSpaces("appDataFolder")
					.setPageSize(10)
					.setFields("files(id, name, appProperties, modifiedTime)")
					.execute();
			List<File> files = result.getFiles();
			File backup = null;
			if (files != null && !files.isEmpty()) {
				backup = files.get(0);
			}
			if (backup != null) {
				DateFormat format = SimpleDateFormat.getDateTimeInstance();
				// The modified time is shown in the device's locale date-time format.
				String backupDate = format.format(new Date(backup.getModifiedTime().getValue()));

				String dbVersionValue = null;
				String model = null;
				Map<String, String> appProperties = backup.getAppProperties();
				if (appProperties != null) {
					dbVersionValue = appProperties.get("dbVersion");
					model = appProperties.get("model");
				}

				// The check pass sets exception on purpose so onPostExecute shows the confirm
				// dialog; nothing is downloaded yet.
				if (checkOnly) {
					exception = new BackupVersionException(model, backupDate, dbVersionValue);
					return Collections.emptyList();
				}

				try {
					// The download goes to a private file first, and the database file is replaced
					// only once it is complete.
					outputStream = activity.getApplicationContext().openFileOutput("backup.db"
							, Context.MODE_PRIVATE);
					com.google.api.services.drive.Drive.Files.Get get = drive.files().get(backup
							.getId());
					MediaHttpDownloader downloader = get.getMediaHttpDownloader();
					GenericUrl downloadUrl = get.buildHttpRequestUrl();
					downloader.download(downloadUrl, outputStream);
					outputStream.close();

					java.io.File cacheFile = activity.getApplicationContext().getFileStreamPath(
							"backup.db");
					java.io.File dest = activity.getDatabasePath("common.db");
					// The database is closed before its file is overwritten, so no open connection
					// is left on the old file.
					CommonDatabase.getInstance().close();
					FileUtils.copyFile(cacheFile, dest);
				} catch (Exception e) {
					// Caught here, download or copy failures reach onPostExecute and show the
					// restore-failed message, not onCancelled.
					exception = e;
				} finally {
					if (outputStream != null) {
						outputStream.close();
					}
				}
			} else {
				// No backup on Drive leads to the drive_file_not_found message.
				exception = new FileNotFoundException();
			}
			return Collections.emptyList();
		}

		@Override
		public void onPostExecute(Object output) {
			DriveBackupManager.this.progressDialog.hide();
			if (exception != null) {
				if (exception instanceof FileNotFoundException) {
					Dialogs.showMessage(activity, R.string.drive_file_not_found);
				} else if (exception instanceof BackupVersionException) {
					BackupVersionException e = (BackupVersionException) exception;
					String message = context.getString(R.string.drive_restore_alert_fmt,
							e.model, e.backupDate);
					// A backup whose dbVersion is above 1 (the version this code writes) gets the
					// mismatch dialog, whose button leads to the market; e.g. "2" goes there,
					// while "1" or a missing value (0) gets the normal confirm.
					if (e.dbVersion > 1) {
						Dialogs.showConfirm(activity, R.string.drive_backup_db_version_mismatch,
								null,
								new RestoreDismissListener(this));
					} else {
						// The positive button is relabeled, and clicking it runs the task again
						// through RestoreConfirmListener.
						Dialogs.showConfirm(activity, message,
								null, new RestoreConfirmListener(this))
								.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.drive_restore);
					}
				} else {
					String s = context.getString(R.string.drive_restore_failed)
							+ ":\n" + exception.toString();
					Dialogs.showMessage(activity, s);
				}
			} else if (!isCancelled()) {
				// Reached only after a completed restore, since the check pass always sets
				// exception and an error cancels the task (onCancelled reports it). The dialog
				// can't be cancelled, so the user has to go through the restart.
				DialogInterface.OnClickListener listener = new RestartAppListener(activity);
				Dialogs.showMessage(activity, R.string.drive_restore_succeeded, listener)
						.setCancelable(false);
			}
		}
	}

	public class DriveBackupTask extends DriveTask {
		public DriveBackupTask(
				GoogleAccountCredential credential) {
			super(credential);
		}

		/**
		 * True on the first run; BackupConfirmListener sets it false so an existing backup is
		 * overwritten.
		 */
		public boolean checkOnly = true;

		@Override
		public List<String> runRequest() throws IOException {
			FileList result = drive.files().list()
					.setQ("name='backup.db'")
					.setSpaces("appDataFolder")
					.setPageSize(10)
					.setFields("files(id, name, appProperties, modifiedTime)")
					.execute();
			List<File> files = result.getFiles();
			File backup = null;
			if (files != null && !files.isEmpty()) {
				backup = files.get(0);
			}


			try {
				java.io.File sourceFile = activity.getDatabasePath("common.db");

				File metadata = new File();
				// dateOnly is false and the zone shift is 0 minutes, so the time is stored as UTC.
				metadata.setModifiedTime(new DateTime(false,
						System.currentTimeMillis(), 0));

				HashMap<String, String> appProperties = new HashMap<>();
				// These properties are what the restore check reads back: dbVersion 1 and the
				// device model.
				appProperties.put("dbVersion", String.valueOf(1));
				appProperties.put("model", Build.MODEL);
				metadata.setAppProperties(appProperties);

				FileContent mediaContent = new FileContent("application/octet-stream",
						sourceFile);

				// An existing file is updated in place, so the app-data folder keeps one
				// backup.db.
				if (backup != null) {
					DateFormat format = SimpleDateFormat.getDateTimeInstance();
					String backupDate = format.format(new Date(backup.getModifiedTime().getValue
							()));

					String dbVersionValue = null;
					String model = null;
					Map<String, String> backupProperties = backup.getAppProperties();
					if (backupProperties != null) {
						dbVersionValue = backupProperties.get("dbVersion");
						model = backupProperties.get("model");
					}

					if (checkOnly) {
						// Thrown only on the check pass and caught below, so it ends up in
						// exception; dbVersion is passed as null because the backup dialog shows
						// only the model and date.
						throw new BackupVersionException(model, backupDate, null);
					}

					// Closed before the upload reads the file.
					CommonDatabase.getInstance().close();

					drive.files().update(backup.getId(), metadata, mediaContent)
							.setFields("id")
							.execute();
				} else {
					// A new file gets the same name and folder the list query searches, so later
					// runs find it.
					metadata.setParents(Collections.singletonList("appDataFolder"));
					metadata.setName("backup.db");

					CommonDatabase.getInstance().close();

					// With no earlier backup there is no check pass, and the first run uploads
					// straight away.
					drive.files().create(metadata, mediaContent)
							.setFields("id")
							.execute();
				}
			} catch (Exception e) {
				// Every failure after the list call, including the check signal, lands here and is
				// shown by onPostExecute.
				exception = e;
			}

			return Collections.emptyList();
		}

		@Override
		public void onPostExecute(Object output) {
			DriveBackupManager.this.progressDialog.hide();
			if (exception != null) {
				if (exception instanceof BackupVersionException) {
					BackupVersionException e = (BackupVersionException) exception;
					String message = context.getString(R.string.drive_backup_alert_fmt,
							e.model, e.backupDate);
					// Asks whether to overwrite, naming the model and date of the existing backup;
					// confirming runs BackupConfirmListener.
					Dialogs.showConfirm(activity, message,
							null, new BackupConfirmListener(this))
							.getButton(DialogInterface.BUTTON_POSITIVE)
							.setText(R.string.drive_overwrite);
				} else {
					String s = context.getString(R.string.drive_backup_failed) + "\n"
							+ exception.toString();
					Dialogs.showMessage(activity, s);
				}
			} else if (!isCancelled()) {
				// An error cancels the task and onCancelled has reported it.
				Dialogs.showMessage(activity, R.string.drive_backup_succeeded);
			}
		}

	}
}
