/*
 * Toggles the hide-status-bar-icon setting on click, but only when the controller reports legacy
 * notifications. It flips the stored value and the switch to the same new state, then asks the
 * controller to push a notification update.
 */
package app.core.screenshot.ui.main

import android.view.View
import app.screenshot.AppSettings

class HideStatusBarIconAction(
    private val statusIconController: StatusIconController
) : (View) -> Unit {

    override fun invoke(view: View) {
        if (statusIconController.legacyNotifications) {
            val newState = !statusIconController.hideStatusIconView.isChecked()
            AppSettings.hideStatusBarIcon.setValue(newState)
            statusIconController.hideStatusIconView.setChecked(newState)
            statusIconController.sendNotificationUpdate()
        }
    }
}
