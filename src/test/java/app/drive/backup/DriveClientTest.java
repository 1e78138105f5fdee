package app.drive.backup;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import stubs.drive.DriveServer;

/**
 * The Drive client library, built and called as DriveBackupManager does, against the Drive
 * stand-in server: create, list, update and download of backup.db in appDataFolder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DriveClientTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public DriveServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void backupIsCreatedListedUpdatedAndDownloaded() throws Exception {
		server = DriveServer.start(tmp.newFolder("drive"));
		Application app = RuntimeEnvironment.getApplication();
		AccountManager.get(app).addAccountExplicitly(
				new Account("user@example.com", "com.google"), null, null);
		GoogleAccountCredential credential = GoogleAccountCredential
				.usingOAuth2(app, Arrays.asList("https://www.googleapis.com/auth/drive.appdata"))
				.setBackOff(new ExponentialBackOff());
		credential.setSelectedAccountName("user@example.com");
		Drive drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(),
				JacksonFactory.getDefaultInstance(), credential)
				.setApplicationName("Checklist")
				.setRootUrl(server.url())
				.build();

		java.io.File db = tmp.newFile("common.db");
		Files.write(db.toPath(), "first".getBytes(StandardCharsets.UTF_8));
		File created = drive.files().create(metadata("A", 1000L, true),
				new FileContent("application/octet-stream", db))
				.setFields("id")
				.execute();

		File found = listBackups(drive).get(0);
		assertEquals(created.getId(), found.getId());
		assertEquals("backup.db", found.getName());
		assertEquals("A", found.getAppProperties().get("model"));
		assertEquals(1000L, found.getModifiedTime().getValue());

		Files.write(db.toPath(), "second".getBytes(StandardCharsets.UTF_8));
		drive.files().update(found.getId(), metadata("B", 2000L, false),
				new FileContent("application/octet-stream", db))
				.setFields("id")
				.execute();
		List<File> files = listBackups(drive);
		assertEquals(1, files.size());
		assertEquals("B", files.get(0).getAppProperties().get("model"));
		assertEquals("1", files.get(0).getAppProperties().get("dbVersion"));
		assertEquals(2000L, files.get(0).getModifiedTime().getValue());

		Drive.Files.Get get = drive.files().get(found.getId());
		MediaHttpDownloader downloader = get.getMediaHttpDownloader();
		GenericUrl downloadUrl = get.buildHttpRequestUrl();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		downloader.download(downloadUrl, out);
		assertEquals("second", out.toString("UTF-8"));
	}

	public static List<File> listBackups(Drive drive) throws Exception {
		FileList result = drive.files().list()
				.setQ("name='backup.db'")
				.setSpaces("appDataFolder")
				.setPageSize(10)
				.setFields("files(id, name, appProperties, modifiedTime)")
				.execute();
		return result.getFiles();
	}

	public static File metadata(String model, long time, boolean create) {
		File metadata = new File();
		metadata.setModifiedTime(new DateTime(false, time, 0));
		HashMap<String, String> appProperties = new HashMap<>();
		appProperties.put("dbVersion", String.valueOf(1));
		appProperties.put("model", model);
		metadata.setAppProperties(appProperties);
		if (create) {
			metadata.setParents(Collections.singletonList("appDataFolder"));
			metadata.setName("backup.db");
		}
		return metadata;
	}
}
