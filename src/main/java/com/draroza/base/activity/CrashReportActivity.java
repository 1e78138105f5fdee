/*
 * Shows a crash report dialog built from the "cause" and "trace" extras and a file named by the
 * "file_path" extra, after setting CrashReporter.enabled to false. The trace extra takes priority,
 * and the file's text is used only when that extra is null. "Cancel" finishes the screen and
 * starts CrashReporter.crashActivity when one is set. "Report crash" shows a progress dialog and
 * sends a Fatal-level "CRASH" log through LogService. A CrashReportCallback receives this activity
 * and the progress dialog. With neither a trace extra nor a readable file, a toast is shown and
 * the screen finishes.
 */
package com.draroza.base.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import app.base.BaseActivity;
import app.debug.CrashReporter;
import app.debug.LegacyLogger;
import app.debug.LogLevel;
import app.debug.LogService;
import app.passcode.CrashReportCallback;
import app.ui.dialog.Dialogs;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

public class CrashReportActivity extends BaseActivity {

    public String cause;
    public String trace;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashReporter.enabled = false;

        Intent intent = getIntent();
        cause = intent.getStringExtra("cause");
        trace = intent.getStringExtra("trace");
        // The "file_path" extra must be present: new File(null) throws NullPointerException before
        // any fallback applies.
        File file = new File(intent.getStringExtra("file_path"));
        String fileContent = null;
        if (file.exists()) {
            Scanner scanner = null;
            try {
                String lineSeparator = System.getProperty("line.separator");
                // Capacity is sized from the file length so the builder rarely grows; the long is
                // cast to int.
                StringBuilder text = new StringBuilder((int) file.length());
                scanner = new Scanner(file);
                while (scanner.hasNextLine()) {
                    // Lines are rejoined with the platform separator, so the last line also ends
                    // with one.
                    text.append(scanner.nextLine());
                    text.append(lineSeparator);
                }
                fileContent = text.toString();
            } catch (IOException e) {
                LegacyLogger.logException(e);
            } finally {
                if (scanner != null) {
                    scanner.close();
                }
            }
        }
        if (fileContent != null && trace == null) {
            trace = fileContent;
        }

        if (trace != null) {
            Log.e("__CRASH__", trace);
            new AlertDialog.Builder(this)
                    .setTitle("Crash Occurred !! sorry!!")
                    .setMessage(trace)
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            finish();
                            Class crashActivity = CrashReporter.crashActivity;
                            if (crashActivity != null) {
                                startActivity(new Intent(context, crashActivity));
                            }
                        }
                    })
                    .setPositiveButton("Report crash", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // The progress dialog is passed to the callback together with this
                            // activity, so the callback can act on both once sending ends.
                            final AlertDialog progress = Dialogs.showProgress(context, null, null, 30);
                            LogService.getInstance().sendLog(LogLevel.Fatal.level, "CRASH", cause, trace, new CrashReportCallback(CrashReportActivity.this, progress));
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            Toast.makeText(this, "CrashReportActivity Unknown error!", Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
