/*
 * Provides a quick settings tile that requests a notification-triggered capture when tapped. While
 * the tile is listening, a TileStateObserver watches system settings, and the tile is reset to
 * inactive with the capture label. The observer is unregistered when listening stops.
 */
package com.draroza.screenshot.service

import android.content.Intent
import android.os.Handler
import android.provider.Settings
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import app.capture.CaptureConfig
import app.capture.CaptureManager
import app.capture.CaptureTrigger
import app.core.screenshot.control.TileStateObserver
import com.draroza.screenshottouch.R

class CaptureTileService : TileService() {
    var observer: TileStateObserver? = null
    override fun onClick() {
        // Collapse the quick settings panel before capturing
        sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        CaptureManager.getInstance(this).let {
            it.beginRequest(CaptureConfig(CaptureTrigger.NOTIFICATION))
        }
    }

    override fun onStartListening() {
        super.onStartListening()
        // A new observer is made for each listening period; onStopListening unregisters it.
        observer = TileStateObserver(Handler(), this)
        applicationContext.contentResolver.let {
            it.registerContentObserver(
                Settings.System.CONTENT_URI,
                true,
                observer!!
            )
        }
        // Failures while updating the tile are swallowed, so the observer stays registered even
        // when the tile cannot be set.
        try {
            qsTile.state = Tile.STATE_INACTIVE
            qsTile.label = getString(R.string.capture)
            qsTile.updateTile()
        } catch (e: Exception) {
        }
    }

    override fun onStopListening() {
        super.onStopListening()
        observer?.let { applicationContext.contentResolver.unregisterContentObserver(it) }
    }
}
