/*
 * Holds the status icon switch and the legacy-notification flag for the main screen, and pushes
 * notification changes out. A local broadcast always goes first. Then, only while capture is not
 * running, the idle notification is shown or cancelled to match the setting.
 */
package app.core.screenshot.ui.main

import android.content.Intent
import android.os.Build
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.screenshot.AppSettings
import com.draroza.base.view.CommonSettingsView
import com.draroza.screenshot.activity.MainActivity
import com.draroza.screenshot.service.CaptureService

class StatusIconController(@JvmField val activity: MainActivity) {

    /**
     * True on API 26 and below.
     */
    @JvmField val legacyNotifications = Build.VERSION.SDK_INT <= Build.VERSION_CODES.O

    /**
     * Must be assigned before HideStatusBarIconAction reads it, or the lateinit access throws.
     */
    lateinit var hideStatusIconView: CommonSettingsView

    fun sendNotificationUpdate() {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("ACTION_NOTIFICATION_UPDATE"))
        if (!CaptureService.running) {
            if (AppSettings.isControlNotificationIcon()) {
                CaptureService.showIdleNotification(activity)
            } else {
                CaptureService.cancelNotification(activity)
            }
        }
    }
}
