/*
 * Acts as an invisible entry point. The launch intents built here carry a "type" extra, and
 * onCreate branches on it to start, toggle or stop the capture service, request one screenshot, or
 * start or stop recording. It calls finish after any branch. Every builder shown targets this
 * activity with NEW_TASK and MULTIPLE_TASK. The start and start/stop types share startCapture.
 */
package com.draroza.screenshot.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.core.content.ContextCompat

import com.draroza.screenshot.service.CaptureService
import com.draroza.screenshot.service.NotificationEventReceiver

import app.base.BaseActivity
import app.capture.CaptureConfig
import app.capture.CaptureManager
import app.capture.CaptureTrigger

import app.util2.AppUtils

class ShortcutReceiverActivity : BaseActivity() {

    companion object {
        /**
         * A getter that returns "type" every time; the builders and onCreate both read it, so the
         * key is defined in one place.
         */
        @JvmStatic
        val extraTypeKey: String
            get() = "type"

        @JvmStatic
        fun createRecordingScreenIntent(context: Context): Intent {
            // NEW_TASK lets contexts that are not activities, such as launchers or notifications,
            // start this. Together with MULTIPLE_TASK, each launch gets a new task instead of
            // reusing an existing one.
            return Intent(context, ShortcutReceiverActivity::class.java)
                    .putExtra(extraTypeKey, "recordingScreen")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        }
    }

    /**
     * The builders differ only in the type string. That string must match an onCreate branch
     * exactly, or the unknown-type toast is shown.
     */
    object ShortcutIntents {
        @JvmStatic
        fun captureScreenIntent(context: Context): Intent {
            return Intent(context, ShortcutReceiverActivity::class.java)
                    .putExtra(extraTypeKey, "captureScreen")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        }

        @JvmStatic
        fun startServiceIntent(context: Context): Intent {
            return Intent(context, ShortcutReceiverActivity::class.java)
                    .putExtra(extraTypeKey, "startService")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        }

        @JvmStatic
        fun startStopServiceIntent(context: Context): Intent {
            return Intent(context, ShortcutReceiverActivity::class.java)
                    .putExtra(extraTypeKey, "startStopService")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        }

        @JvmStatic
        fun stopServiceIntent(context: Context): Intent {
            return Intent(context, ShortcutReceiverActivity::class.java)
                    .putExtra(extraTypeKey, "stopService")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        }
    }

    // Starts the service directly when allowed, otherwise lets MainActivity activate it
    fun startCapture() {
        if (AppUtils.canDrawOverlays()) {
            // ContextCompat calls startForegroundService on API 26 and later and startService
            // below that.
            ContextCompat.startForegroundService(this, Intent(this, CaptureService::class.java))
        } else {
            context.startActivity(Intent(context, MainActivity::class.java)
                    .putExtra("auto_activate", true)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each branch reads the extra again. A missing extra gives null, matches no branch and
        // reaches the toast.
        when {
            intent.getStringExtra(extraTypeKey) == "startService" -> startCapture()

            intent.getStringExtra(extraTypeKey) == "startStopService" -> {
                // CaptureService.running decides the toggle. This branch stops the service with
                // stopService directly, while the stop type goes through
                // NotificationEventReceiver.stopService.
                if (CaptureService.running) {
                    stopService(Intent(this, CaptureService::class.java))
                } else {
                    startCapture()
                }
            }

            intent.getStringExtra(extraTypeKey) == "stopService" -> {
                NotificationEventReceiver.stopService(this)
            }

            intent.getStringExtra(extraTypeKey) == "captureScreen" -> {
                // The request uses the NOTIFICATION trigger and sets no delay here, unlike
                // TaskScreenshotActivity, which sets delayMs.
                CaptureManager.getInstance(this)
                    .beginRequest(CaptureConfig(CaptureTrigger.NOTIFICATION))
            }

            intent.getStringExtra(extraTypeKey) == "recordingScreen" -> {
                val cm = CaptureManager.getInstance(this)
                // Only the start side goes through toggleRecording, and stopping uses stopEncoder,
                // so repeated launches of the recording intent alternate between start and stop.
                if (cm.isRecording) {
                    cm.stopEncoder()
                } else {
                    cm.toggleRecording()
                }
            }

            else -> AppUtils.showToast("[Screenshot touch]\ntype not found", false, 0)
        }

        // Runs after every branch, including the toast, so the activity closes without waiting for
        // the work it started.
        finish()
    }
}
