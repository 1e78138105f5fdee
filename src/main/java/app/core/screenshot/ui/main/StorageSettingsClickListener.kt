/*
 * Saves the storage-low dialog's choices when a dialog button is pressed. It reads two switches
 * and the slider's two thumbs into four settings.
 */
package app.core.screenshot.ui.main

import android.content.DialogInterface
import app.screenshot.AppSettings
import com.draroza.base.view.CommonSettingsView
import io.apptik.widget.MultiSlider

class StorageSettingsClickListener(
    val blockStorageLowView: CommonSettingsView,
    val slider: MultiSlider,
    val warningStorageLowView: CommonSettingsView
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        AppSettings.blockCapturingWhenStorageLow.setValue(blockStorageLowView.isChecked())
        // Thumb 0 holds the block size and thumb 1 the warning size, the same indices
        // SliderLabelUpdater uses for its labels.
        AppSettings.blockCapturingStorageSize.setValue(slider.getThumb(0).value)
        AppSettings.warningWhenStorageLow.setValue(warningStorageLowView.isChecked())
        AppSettings.warningStorageSize.setValue(slider.getThumb(1).value)
    }
}
