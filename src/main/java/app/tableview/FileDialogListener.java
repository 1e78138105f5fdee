/*
 * Handles a choice in the root-picker dialog by mapping the tapped row to an index into the
 * browser's roots, then showing that root as the new current path with no parent link.
 */
package app.tableview;

import android.content.DialogInterface;

import app.ui.dialog.ChoiceItems;

public class FileDialogListener implements DialogInterface.OnClickListener {
    public final ChoiceItems chooser;
    public final FileBrowser browser;

    public FileDialogListener(FileBrowser browser, ChoiceItems chooser) {
        this.browser = browser;
        this.chooser = chooser;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int rootIndex = chooser.getValue(which);
        browser.currentPath = browser.roots[rootIndex].getAbsolutePath();
        browser.showPath(browser.currentPath, false);
    }
}
