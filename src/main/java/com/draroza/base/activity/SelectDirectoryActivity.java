/*
 * Lets the user pick a directory and returns its path to the caller. A FileBrowser bound to the
 * directory_browser frame shows only directories, sorted by name without regard to case. It moves
 * to its root either right away in onCreate or later in handlePermissionRequest once storage
 * permission is granted. The options menu can switch between storage roots, create a folder or
 * reload the current view, or finish with the current view's path in the path extra. Back moves up
 * one level until the top of the browser's currentPath is reached.
 */
package com.draroza.base.activity;

import com.draroza.screenshottouch.R;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;

import app.base.BaseActivity;
import app.core.base.widget.AutoSizeTextView;
import app.tableview.DirectoryView;
import app.tableview.FileBrowser;
import app.tableview.FileDialogListener;
import app.tableview.NewFolderListener;
import app.ui.dialog.ChoiceItems;
import app.ui.dialog.Dialogs;
import app.ui.dialog.InputDialog;
import app.permission.PermissionResult;
import app.permission.PermissionUtils;
import app.ui.ActionLabelFormatter;

import app.util2.AppUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Comparator;

public class SelectDirectoryActivity extends BaseActivity {

    public FileBrowser directoryBrowser;

    /**
     * Accepts only directories, so plain files never appear in the browser.
     */
    public final FileFilter directoryFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            if (file.isDirectory()) {
                return true;
            }
            return false;
        }
    };

    /**
     * Orders by name ignoring case, so Music comes before photos, which comes before Videos.
     */
    public final Comparator<File> directoryComparator = new Comparator<File>() {
        @Override
        public int compare(File directory1, File directory2) {
            return directory1.getName().compareToIgnoreCase(directory2.getName());
        }
    };

    public static Intent createIntent(Context context) {
        return new Intent(context, SelectDirectoryActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_directory);

        directoryBrowser = new FileBrowser((FrameLayout) findViewById(R.id.directory_browser));
        directoryBrowser.filter = directoryFilter;
        directoryBrowser.comparator = directoryComparator;

        // When requestPermissions returns true the root is selected at once; otherwise selection
        // waits for handlePermissionRequest.
        if (PermissionUtils.requestPermissions(this, PermissionUtils.storagePermissions, 1002)) {
            directoryBrowser.selectRoot();
        }

        // The title is a custom action-bar view: a single-line white label that shrinks to fit,
        // capped at 20 dip and filling the bar.
        int textSize = 20;
        AutoSizeTextView titleView = new AutoSizeTextView(context);
        titleView.setMaxTextSize(AppUtils.dipToPxTruncated(context, textSize));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        titleView.setSingleLine();
        titleView.setText(R.string.select_directory);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        container.addView(titleView);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(container, params);
    }

    @Override
    public boolean handlePermissionRequest(PermissionResult result) {
        // Only results for this activity are handled. A denial shows a message that cannot be
        // cancelled, and its button closes the screen. The method returns false in every case.
        if (result.activity == this) {
            if (result.granted) {
                directoryBrowser.selectRoot();
            } else {
                Dialogs.showMessage(this, R.string.need_external_storage_permission, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        finish();
                    }
                }).setCancelable(false);
            }
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_select_directory, menu);
        // The SD-card item is hidden unless there are at least two storage roots when the menu is
        // built.
        if (directoryBrowser.roots.length < 2) {
            menu.findItem(R.id.menu_select_sdcard).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_select_sdcard) {
            FileBrowser browser = directoryBrowser;
            if (browser.roots.length != 0) {
                ArrayList<ActionLabelFormatter> list = new ArrayList<>();
                // Null roots are skipped, and each item keeps its root index i as its value, so
                // choices stay linked to the right root even when there are gaps. With roots
                // /storage/emulated/0 and /storage/card, the second label reads /storage/card
                // SD-card(2).
                for (int i = 0; i < browser.roots.length; i++) {
                    if (browser.roots[i] != null) {
                        // Storages after the first one are labelled as SD cards
                        String label = i >= 1 ? browser.roots[i].getAbsolutePath() + " SD-card(" + (i + 1) + ")"
                                : browser.roots[i].getAbsolutePath();
                        list.add(new ActionLabelFormatter(label, 0, i));
                    }
                }
                ChoiceItems choiceItems = new ChoiceItems(list);
                if (choiceItems.getItems().length == 0) {
                    AppUtils.showToastResource(R.string.error_unknown);
                    return true;
                }
                Dialogs.showItems(browser.container.getContext(), choiceItems.getItems(),
                        new FileDialogListener(browser, choiceItems));
                return true;
            }
            // Reached only when there are no roots at all.
            AppUtils.showToastResource(R.string.error_unknown);
        } else if (item.getItemId() == R.id.menu_create_directory) {
            DirectoryView directoryView = directoryBrowser.current;
            if (directoryView != null) {
                InputDialog inputDialog = new InputDialog(directoryView.root.getContext());
                inputDialog.setTitle(R.string.create_directory);
                inputDialog.onConfirmListener = new NewFolderListener(directoryView);
                inputDialog.show();
            }
        } else if (item.getItemId() == R.id.menu_refresh_directory) {
            DirectoryView directoryView = directoryBrowser.current;
            if (directoryView != null) {
                directoryView.load();
            }
        } else if (item.getItemId() == R.id.menu_select_directory) {
            Intent result = new Intent();
            DirectoryView directoryView = directoryBrowser.current;
            // With no current view the result path is an empty string.
            String path = "";
            if (directoryView != null) {
                path = directoryView.path;
            }
            setResult(RESULT_OK, result.putExtra("path", path));
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Goes up one level while the parent path still starts with the browser's currentPath,
        // telling showPath whether the parent lies below that top. With currentPath /sdcard, back
        // from /sdcard/a/b shows /sdcard/a with true, back from /sdcard/a shows /sdcard with
        // false, and back from /sdcard leaves the activity because / does not start with /sdcard.
        FileBrowser browser = directoryBrowser;
        DirectoryView directoryView = browser.current;
        String parentPath;
        boolean consumed;
        // Go up one level as long as the parent is still inside the root
        if (directoryView != null
                && (parentPath = new File(directoryView.path).getParentFile().getAbsolutePath()).startsWith(browser.currentPath)) {
            boolean atRoot = TextUtils.equals(browser.currentPath, parentPath);
            consumed = true;
            browser.showPath(parentPath, !atRoot);
        } else {
            consumed = false;
        }
        if (!consumed) {
            super.onBackPressed();
        }
    }
}
