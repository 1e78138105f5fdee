package app.core.screenshot.ui.main

import android.view.View
import app.core.screenshot.Settings

class HideStatusBarIconAction(
    private val statusIconController: StatusIconController
) : (View) -> Unit {

    /**
     * Acts only when legacyNotifications is true; otherwise the click does nothing. Saves the
     * flipped value, then mirrors it to the view and refreshes.
     */
    override fun invoke(view: View) {
        if (statusIconController.legacyNotifications) {
            val newState = !statusIconController.hideStatusIconView.isChecked()
            Settings.hideStatusBarIcon.setValue(newState)
            statusIconController.hideStatusIconView.setChecked(newState)
            statusIconController.sendNotificationUpdate()
        }
    }
}
