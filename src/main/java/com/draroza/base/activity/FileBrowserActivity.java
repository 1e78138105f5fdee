/*
 * Shows a one-level listing of a directory and lets the user open subdirectories or act on files.
 * onCreate picks the starting directory from the intent extras. listFiles then reads that
 * directory into the files array and builds a matching array of labels, so list position i names
 * files[i]. A tap on a directory starts a new instance of this activity with extra_path set to the
 * child path. A tap on a file opens the same action menu as a long press, and deleting a file
 * calls listFiles again to rebuild the list.
 */
package com.draroza.base.activity;

import com.draroza.screenshottouch.R;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.base.BaseActivity;
import app.ui.dialog.ChoiceItems;
import app.ui.dialog.Dialogs;
import app.debug.LegacyLogger;
import app.ui.FileUtils;
import app.util.TextUtil;

import app.util2.AppUtils;

import java.io.File;

public class FileBrowserActivity extends BaseActivity {

    /**
     * Directory being shown; it is assigned once in onCreate and only read afterwards.
     */
    public String currentPath;
    public ListView listView;
    /**
     * Entries from the last listFiles call, in the same order as the adapter's labels; both click
     * listeners index into it by list position.
     */
    public File[] files;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_browser);

        listView = (ListView) findViewById(R.id.listView);

        Intent intent = getIntent();
        // Stays null when neither storage extra is given, which selects the extra_path branch
        // below. A param value other than INTERNAL or EXTERNAL is logged and also leaves it null.
        Boolean internal = null;
        if (intent.hasExtra("param")) {
            String param = intent.getStringExtra("param");
            if ("INTERNAL".equals(param)) {
                internal = true;
            } else if ("EXTERNAL".equals(param)) {
                internal = false;
            } else {
                LegacyLogger.logNotReached();
            }
        } else {
            // param takes precedence, so extra_internal is read only when param is absent.
            if (intent.hasExtra("extra_internal")) {
                internal = intent.getBooleanExtra("extra_internal", false);
            }
        }
        if (internal != null) {
            if (internal) {
                // Internal storage is the app's private data directory, built as /data/data/
                // followed by the package name.
                currentPath = TextUtil.newBuilderWith("/data/data/").append(getPackageName()).toString();
                getSupportActionBar().setTitle("Internal storage");
            } else {
                // The parent of the external cache directory is the app's own folder on external
                // storage.
                currentPath = getExternalCacheDir().getParent();
                getSupportActionBar().setTitle("External storage");
            }
        } else {
            // Child instances started from itemClickListener arrive here. The title is the last
            // path segment, so /data/data/pkg/files gives files, and Up is enabled to return to
            // the parent listing.
            currentPath = getIntent().getStringExtra("extra_path");
            getSupportActionBar().setTitle(currentPath.substring(currentPath.lastIndexOf("/") + 1));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        listFiles();
    }

    /**
     * Fills the list from the current directory; run again after a file is deleted.
     */
    public void listFiles() {
        try {
            // File.listFiles returns null when the path is not a readable directory; the exception
            // that follows ends up in the empty catch below, so no adapter is set on that call.
            files = new File(currentPath).listFiles();
            String[] paths = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                // Directories get a [Dir] prefix, so a folder named cache is shown as [Dir] cache.
                if (file.isDirectory()) {
                    paths[i] = "[Dir] " + file.getName();
                } else {
                    paths[i] = file.getName();
                }
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.file_brower_item, R.id.textView, paths);
            listView.setAdapter(adapter);
            // The listeners are reattached on every refresh and read the files field, so they
            // always see the array from the latest call.
            listView.setOnItemClickListener(itemClickListener);
            listView.setOnItemLongClickListener(itemLongClickListener);
        } catch (Exception e) {
        }
    }

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            File file = files[position];
            if (file.isDirectory()) {
                // The child path is the current path, a slash and the name, so /data/data/pkg with
                // files gives /data/data/pkg/files.
                String path = currentPath + "/" + file.getName();
                Activity activity = FileBrowserActivity.this;
                Intent intent = new Intent(activity, FileBrowserActivity.class);
                intent.putExtra("extra_path", path);
                activity.startActivity(intent);
            } else {
                // Files have no open action of their own; a tap shows the same action menu as a
                // long press.
                itemLongClickListener.onItemLongClick(parent, view, position, id);
            }
        }
    };

    public AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final File file = files[position];
            // Each label is paired with an action code, and the dialog handler switches on the
            // code looked up for the tapped row. This keeps the switch correct even though files
            // and directories show different rows in different orders.
            ChoiceItems.ChoiceItemsBuilder builder = new ChoiceItems.ChoiceItemsBuilder();
            if (file.isFile()) {
                builder.add("View by text file", 4);
                builder.add("View by image file", 5);
                builder.add("Delete file", 1);
                builder.add("Copy to external dir", 3);
            } else {
                builder.add("Delete directory", 2);
            }
            final ChoiceItems choiceItems = builder.build();
            AlertDialog.Builder b = new AlertDialog.Builder(FileBrowserActivity.this);
            b.setItems(choiceItems.getItems(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (choiceItems.getValue(which)) {
                        case 1:
                            // The list is rebuilt and a message shown only when File.delete
                            // succeeds; a failed delete shows nothing.
                            if (file.delete()) {
                                listFiles();
                                Dialogs.showMessage(context, "Deleted");
                            }
                            break;
                        case 2:
                            AppUtils.showToast("Not implemented", false, Gravity.NO_GRAVITY);
                            break;
                        case 3:
                            try {
                                // Copies into a folder named log- plus the app's short name,
                                // resolved through FileUtils. Any failure is logged and no message
                                // is shown.
                                String folder = String.format("log-%s", AppUtils.getAppSimpleName());
                                FileUtils.copyFile(file, FileUtils.resolve(folder, file.getName()));
                                Dialogs.showMessage(context, String.format("Copy to %s\nsucceeded!", folder));
                            } catch (Exception e) {
                                LegacyLogger.logException(e);
                            }
                            break;
                        case 4:
                            context.startActivity(
                                    TestViewerActivity.createTextFileIntent(FileBrowserActivity.this.context,
                                    "Text viewer", file.getAbsolutePath()));
                            break;
                        case 5:
                            context.startActivity(
                                    TestViewerActivity.createImageIntent(FileBrowserActivity.this.context,
                                    "Image viewer", file.getAbsolutePath()));
                            break;
                    }
                }
            });
            b.show();
            // The long press is consumed, so no item click follows it.
            return true;
        }
    };
}
