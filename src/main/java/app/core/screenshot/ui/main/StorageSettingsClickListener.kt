package app.core.screenshot.ui.main

import android.content.DialogInterface
import app.core.screenshot.Settings
import com.draroza.base.view.CommonSettingsView
import io.apptik.widget.MultiSlider

class StorageSettingsClickListener(
    val blockStorageLowView: CommonSettingsView,
    val slider: MultiSlider,
    val warningStorageLowView: CommonSettingsView
) : DialogInterface.OnClickListener {

    /**
     * Saves all four storage settings for any button, since which is ignored. Thumb 0 is the block
     * threshold and thumb 1 is the warning threshold.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        Settings.blockCapturingWhenStorageLow.setValue(blockStorageLowView.isChecked())
        Settings.blockCapturingStorageSize.setValue(slider.getThumb(0).value)
        Settings.warningWhenStorageLow.setValue(warningStorageLowView.isChecked())
        Settings.warningStorageSize.setValue(slider.getThumb(1).value)
    }
}
