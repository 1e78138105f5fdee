/*
 * Shows a list of four shortcut actions and, when one is picked, returns a shortcut-creation
 * intent to the caller with RESULT_OK. Each choice pairs an intent from
 * ShortcutReceiverActivity.ShortcutIntents with a fixed id, a label and an icon, and passes them
 * to createShortcutIntent. That method picks either a pinned-shortcut result or the legacy
 * install-shortcut intent. The activity finishes when the list dialog is dismissed, so closing it
 * without a choice leaves the default canceled result.
 */
package com.draroza.screenshot.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle

import com.draroza.screenshottouch.R

import app.ui.dialog.Dialogs

import androidx.appcompat.app.AppCompatActivity
import app.util2.AppUtils

class CreateShortcutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The order of these labels fixes what each index means in the `when` below: 0 start, 1
        // start/stop, 2 stop, 3 capture. Reordering one list means reordering the other.
        Dialogs.showItems(
                this, arrayOf(
                getString(R.string.shortcut_start_service),
                getString(R.string.shortcut_start_stop_service),
                getString(R.string.shortcut_stop_service),
                getString(R.string.shortcut_capture_screen))
        ) { dialog, which: Int ->
            try {
                // An index outside 0..3 matches no branch, so no result is set.
                when (which) {
                    0 -> {
                        val shortcutIntent = ShortcutReceiverActivity.ShortcutIntents.startServiceIntent(this)
                        // The id string is used only on the pinned path as the ShortcutInfo id;
                        // the legacy path takes no id.
                        val createdIntent = createShortcutIntent(this, this, "startService",
                                getString(R.string.start_service), shortcutIntent, R.drawable.icon_start_service)
                        setResult(Activity.RESULT_OK, createdIntent)
                    }
                    1 -> {
                        val shortcutIntent = ShortcutReceiverActivity.ShortcutIntents.startStopServiceIntent(this)
                        val createdIntent = createShortcutIntent(this, this, "startStopService",
                                getString(R.string.start_stop_service), shortcutIntent, R.drawable.icon_start_service)
                        setResult(Activity.RESULT_OK, createdIntent)
                    }
                    2 -> {
                        val shortcutIntent = ShortcutReceiverActivity.ShortcutIntents.stopServiceIntent(this)
                        val createdIntent = createShortcutIntent(this, this, "stopService",
                                getString(R.string.stop_service), shortcutIntent, R.drawable.icon_stop_service)
                        setResult(Activity.RESULT_OK, createdIntent)
                    }
                    3 -> {
                        val shortcutIntent = ShortcutReceiverActivity.ShortcutIntents.captureScreenIntent(this)
                        val createdIntent = createShortcutIntent(this, this, "captureScreen",
                                getString(R.string.capture), shortcutIntent, R.drawable.icon_capture_screen)
                        setResult(Activity.RESULT_OK, createdIntent)
                    }
                }
            } catch (e: Exception) {
                // Any exception while building the intent shows a generic error toast and leaves
                // the result unset.
                AppUtils.showToastResource(R.string.error_unknown)
            }
        }.setOnDismissListener {
            // Finishing on dismiss hands back whatever result was set in the item callback.
            finish()
        }
    }

    companion object {
        // Uses pinned shortcuts where supported, otherwise falls back to the launcher install intent
        @JvmStatic
        private fun createShortcutIntent(activity: CreateShortcutActivity, context: Context, id: String,
            label: String, intent: Intent, iconRes: Int): Intent {
            // Example: on API 26 or later, when the launcher supports pinning, the result comes
            // from createShortcutResultIntent; on API 25, or when pinning is unsupported or there
            // is no ShortcutManager, the legacy extras intent is returned.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val shortcutManager = context.getSystemService(ShortcutManager::class.java)
                if (shortcutManager != null && shortcutManager.isRequestPinShortcutSupported) {
                    val pinShortcutInfo = ShortcutInfo.Builder(context, id)
                        .setIcon(Icon.createWithResource(context, iconRes))
                        .setShortLabel(label)
                        .setIntent(intent.setAction(Intent.ACTION_VIEW))
                        .build()
                    shortcutManager.createShortcutResultIntent(pinShortcutInfo)
                } else activity.createLegacyShortcutIntent(context, label, intent, iconRes)
            } else activity.createLegacyShortcutIntent(context, label, intent, iconRes)
        }
    }

    /**
     * Builds the pre-O launcher form: the target intent, the label and an icon resource travel as
     * extras on an INSTALL_SHORTCUT intent, which the caller sets as the activity result.
     */
    fun createLegacyShortcutIntent(context: Context, label: String, intent: Intent, iconRes: Int): Intent {
        val shortcut = Intent()
        shortcut.putExtra("android.intent.extra.shortcut.INTENT", intent)
        shortcut.putExtra("android.intent.extra.shortcut.NAME", label)

        // ShortcutIconResource names the icon by this app's package and resource, so the launcher
        // can load it later from this package.
        val iconResource = Intent.ShortcutIconResource.fromContext(
                context.applicationContext,
                iconRes
        )

        shortcut.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", iconResource)
        shortcut.action = "com.android.launcher.action.INSTALL_SHORTCUT"
        return shortcut
    }
}
