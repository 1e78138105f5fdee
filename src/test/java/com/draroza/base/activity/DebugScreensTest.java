/*
 * Exercises the debug screens. The database viewer is tested over a real table with paging and
 * search, and then over a timestamp column. The file browser is tested on its view-as-text path,
 * the test screen on its server version call against a local backend, and the web view on loading
 * a local file. Work that finishes off the main thread is awaited with Backend.waitFor, which
 * polls a condition. Static helpers find a list entry by its text, find the first EditText in a
 * dialog, and pick a row by title. The search helper chains them to run a search through the
 * viewer's menu.
 */
package com.draroza.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draroza.screenshottouch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.database.CommonDatabase;
import app.passcode.TableRowData;
import app.screenshot.AppSettings;
import app.task.AppHandlers;
import backend.Backend;
import backend.BackendServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {

    @Test
    public void databaseViewerShowsAStoredSettingPagesOnAndSearches() throws Exception {
        // Setting the prefix stores a row in common_settings. Waiting on an empty task submitted
        // to AppHandlers.executor gives work queued there before it a chance to finish first.
        AppSettings.filenamePrefix.setValue("Shot");
        AppHandlers.executor.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
        SQLiteDatabase db = CommonDatabase.getInstance().getWritableDatabase();
        // The 300 filler rows go in one transaction, so there is a single commit. Together with
        // the prefix row, the table then holds more than the 300 rows the viewer loads at first.
        db.beginTransaction();
        for (int i = 0; i < 300; i++) {
            ContentValues values = new ContentValues();
            values.put("id", "filler_" + i);
            values.put("value", String.valueOf(i));
            db.insert("common_settings", null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        final DatabaseViewerActivity activity = Robolectric.buildActivity(DatabaseViewerActivity.class).setup().get();

        // The viewer opens with a dialog listing the tables, and clicking the common_settings
        // entry loads that table.
        ListView tables = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int position = indexOf(tables.getAdapter(), "common_settings");
        assertTrue(position >= 0);
        tables.performItemClick(null, position, position);
        // tableView becoming non-null is taken as the sign that the table has been read.
        Backend.waitFor(() -> activity.tableView != null);
        assertEquals(300, activity.rows.size());
        // The full row count, read straight from SQLite, is what the list must reach once the next
        // page is appended.
        final int total = (int) db.compileStatement("SELECT COUNT(*) FROM common_settings").simpleQueryForLong();

        // More appends the next page to the rows shown.
        shadowOf(activity).clickMenuItem(1);
        Backend.waitFor(() -> activity.tableView.adapter.getCount() == total);
        // Rows are matched on their title, and the stored setting value is read from values[1].
        TableRowData row = rowWithTitle(activity.rows, "filename_prefix");
        assertEquals("Shot", row.values[1]);

        // The keyword is only part of filename_prefix, so the search matches substrings and leaves
        // just that row.
        search(activity, "name_pre");
        Backend.waitFor(() -> activity.rows.size() == 1);
        assertEquals("filename_prefix", ((TableRowData) activity.tableView.adapter.getItem(0)).title);

        // An empty keyword clears the filter.
        search(activity, "");
        Backend.waitFor(() -> activity.rows.size() == 300);
    }

    @Test
    public void databaseViewerShowsAMillisecondTimestampWhole() throws Exception {
        SQLiteDatabase db = CommonDatabase.getInstance().getWritableDatabase();
        // The table is created in the same database the viewer lists, so it shows up as a choice.
        db.execSQL("CREATE TABLE stamps (name TEXT, at INTEGER)");
        // The test's millisecond timestamp must come back as the same whole number, not formatted
        // or shortened.
        db.execSQL("INSERT INTO stamps VALUES (?, ?)", new Object[]{"saved", 1700000000000L});
        final DatabaseViewerActivity activity = Robolectric.buildActivity(DatabaseViewerActivity.class).setup().get();

        ListView tables = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int position = indexOf(tables.getAdapter(), "stamps");
        tables.performItemClick(null, position, position);
        Backend.waitFor(() -> activity.tableView != null);
        assertEquals("1700000000000", rowWithTitle(activity.rows, "saved").values[0]);
    }

    @Test
    public void fileBrowserListsAFileAndViewsItAsText() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "browse");
        dir.mkdirs();
        Files.write(new File(dir, "note.txt").toPath(), "hello from the file".getBytes(StandardCharsets.UTF_8));
        // extra_path tells the browser which directory to list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileBrowserActivity.class).putExtra("extra_path", dir.getPath());
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();

        assertEquals("note.txt", browser.listView.getAdapter().getItem(0));
        // A long press is consumed, so no item click follows it.
        assertTrue(browser.listView.getOnItemLongClickListener().onItemLongClick(browser.listView, null, 0, 0));
        ShadowDialog.getLatestDialog().dismiss();
        browser.listView.performItemClick(null, 0, 0);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("View by text file", choices.getAdapter().getItem(0).toString());
        // Choosing view-as-text starts the viewer. Its intent is then replayed into a fresh
        // TestViewerActivity built below.
        choices.performItemClick(null, 0, 0);

        Intent started = shadowOf(browser).getNextStartedActivity();
        TestViewerActivity viewer = Robolectric.buildActivity(TestViewerActivity.class, started).setup().get();
        assertEquals("hello from the file", viewer.textView.getText().toString());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.text_layout).getVisibility());
    }

    @Test
    public void testScreenShowsTheBackendsVersionAnswer() throws Exception {
        // Backend.start runs a local server that answers with the given JSON. The finally block
        // stops it even when the wait fails.
        BackendServer server = Backend.start("{\"server_version\": 777}");
        try {
            TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
            activity.findViewById(R.id.test_version).performClick();
            // The answer reaches a dialog asynchronously, so the wait keeps checking the latest
            // dialog. There may be no dialog or no message view yet, hence the null checks before
            // the text test.
            Backend.waitFor(() -> {
                Dialog dialog = ShadowDialog.getLatestDialog();
                TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
                return message != null && message.getText().toString().startsWith("serverVersion=777\n");
            });
        } finally {
            server.stop();
        }
    }

    @Test
    public void webViewLoadsALocalPageWithItsTitle() throws Exception {
        File page = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.html");
        Files.write(page.toPath(), "<html><body>local</body></html>".getBytes(StandardCharsets.UTF_8));
        String url = Uri.fromFile(page).toString();
        // createIntent carries both the title and the URL. The shadow WebView records the URL it
        // was asked to load, which the last assertion reads.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                WebViewActivity.createIntent(RuntimeEnvironment.getApplication(), "Local page", url)).setup().get();

        assertEquals("Local page", activity.getSupportActionBar().getTitle());
        assertEquals(url, shadowOf(activity.webView).getLastLoadedUrl());
    }

    /**
     * Menu item 2 opens a dialog with a text field. The keyword goes into the first EditText
     * found, and the positive button applies it.
     */
    static void search(DatabaseViewerActivity activity, String keyword) {
        shadowOf(activity).clickMenuItem(2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(keyword);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Searches the view tree depth first and returns the first EditText met in child order, or
     * null when there is none.
     */
    static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns the position of the first item whose toString equals the text, or -1 when none does.
     * Callers use the result as a click position.
     */
    static int indexOf(ListAdapter adapter, String item) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (item.equals(adapter.getItem(i).toString())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each row is cast to TableRowData. A title that is not found fails the test with an
     * AssertionError naming it.
     */
    static TableRowData rowWithTitle(List<?> rows, String title) {
        for (Object row : rows) {
            if (title.equals(((TableRowData) row).title)) {
                return (TableRowData) row;
            }
        }
        throw new AssertionError(title + " not listed");
    }
}
