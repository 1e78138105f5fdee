/*
 * Saves the drawing through DrawingActivity.saveToFile with the dialog, file, file info and edit
 * text it was built with. It differs from SaveWithOverwriteClickListener only in passing false as
 * the last argument.
 */
package app.screenshot.ui;

import android.view.View;
import android.widget.EditText;

import com.draroza.screenshot.activity.DrawingActivity;

import androidx.appcompat.app.AlertDialog;
import app.ui.ActionLabelFormatter;

import java.io.File;

public class SaveClickListener implements View.OnClickListener {
    public final DrawingActivity activity;
    public final File file;
    public final ActionLabelFormatter fileInfo;
    public final AlertDialog dialog;
    public final EditText editText;

    public SaveClickListener(DrawingActivity activity, File file, ActionLabelFormatter fileInfo,
                             AlertDialog dialog, EditText editText) {
        this.activity = activity;
        this.file = file;
        this.fileInfo = fileInfo;
        this.dialog = dialog;
        this.editText = editText;
    }

    @Override
    public void onClick(View v) {
        // All state is captured at construction; the click itself reads nothing else.
        DrawingActivity.saveToFile(activity, file, fileInfo, dialog, editText, false);
    }
}
