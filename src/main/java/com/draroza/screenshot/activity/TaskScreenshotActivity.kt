/*
 * Takes a screenshot on launch, optionally after a confirmation dialog. onCreate either shows a
 * confirm dialog whose cancel button counts down from 9, or calls captureScreenshot directly with
 * a delay of 2000 ms for ACTION_ASSIST and 500 ms otherwise. captureScreenshot saves
 * pendingScreenshot if it was set elsewhere, otherwise asks CaptureManager for a new capture, and
 * then finishes. onDestroy clears pendingScreenshot, so a stored bitmap never outlives this
 * activity instance.
 */
package com.draroza.screenshot.activity

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler

import com.draroza.screenshottouch.R

import app.screenshot.AppSettings
import app.ui.dialog.Dialogs
import app.capture.CaptureConfig
import app.capture.CaptureManager
import app.capture.CaptureTrigger
import app.capture.SaveImageTask

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.util2.AppUtils

class TaskScreenshotActivity : AppCompatActivity() {

    companion object {
        /**
         * Shared static state: when it is non-null at capture time, it is saved instead of a new
         * capture being taken.
         */
        @JvmField
        var pendingScreenshot: Bitmap? = null

        @JvmStatic
        fun captureScreenshotAfter(activity: TaskScreenshotActivity, delayMillis: Int) {
            activity.captureScreenshot(delayMillis)
        }
    }

    override fun finish() {
        super.finish()
        // Passing 0 for both animations removes the exit transition when the activity closes.
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The dialog is shown if either the showConfirm extra or the setting is true.
        if (intent.getBooleanExtra("showConfirm", false)
                || AppSettings.showConfirmWhenHardwareShortcut.getValue()
        ) {
            val handler = Handler()

            // Example: the label starts as "(9)", and each tick one second apart shows 8, 7 and so
            // on. The ninth tick, about 9 s in, reaches 0 and dismisses instead of reposting.
            var countdown = 9
            val dialog: AlertDialog = Dialogs.showConfirm(
                    this, R.string.app_name, R.string.home_button_power_button_confirm, null,
                    DialogInterface.OnClickListener { _, _: Int -> captureScreenshotAfter(this, 500) })

            val cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            cancelButton.text = getString(R.string.cancel) + "(" + countdown + ")"
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.capture)

            // Counts down once per second on the cancel button and dismisses the dialog at zero
            val countdownRunnable = object : Runnable {
                override fun run() {
                    countdown--
                    if (countdown == 0) {
                        try {
                            // dismiss can throw if the dialog's window is already gone; the
                            // activity is then finished directly unless it is already finishing.
                            dialog.dismiss()
                        } catch (ignore: Exception) {
                            if (!isFinishing) {
                                finish()
                            }
                        }

                    } else {
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text = getString(
                            R.string.cancel) + "(" + countdown + ")"
                        handler.postDelayed(this, 1000)
                    }
                }
            }

            dialog.setOnDismissListener {
                // Removing the pending tick stops the runnable from touching a closed dialog.
                // Cancel and timeout both end here and finish without capturing.
                handler.removeCallbacks(countdownRunnable)
                finish()
            }

            handler.postDelayed(countdownRunnable, 1000)
        } else {
            // Example: an ACTION_ASSIST launch waits 2000 ms before capturing, and any other
            // action waits 500 ms.
            val delayMillis = if (intent.action == Intent.ACTION_ASSIST) 2000 else 500
            captureScreenshot(delayMillis)
        }
    }

    override fun onDestroy() {
        pendingScreenshot = null
        super.onDestroy()
    }

    fun captureScreenshot(delayMillis: Int) {
        pendingScreenshot?.let {
            // A stored bitmap is saved with the OVERLAY trigger and a vibration, and
            // CaptureManager is not called.
            SaveImageTask(this, CaptureConfig(CaptureTrigger.OVERLAY), it).execute(null)
            AppUtils.vibrateOnCapture(this)
        } ?: run {
            val config = CaptureConfig(CaptureTrigger.NOTIFICATION)
            config.delayMs = delayMillis
            CaptureManager.getInstance(this).beginRequest(config)
        }
        // finish is called right after the save or the request is started, without waiting for it
        // to complete.
        finish()
    }
}
