/*
 * Keeps two text labels in step with a two-thumb slider. It formats the moved thumb's value into a
 * label through the held activity's string resources.
 */
package app.core.screenshot.ui.main

import android.widget.TextView
import com.draroza.screenshottouch.R
import io.apptik.widget.MultiSlider

class SliderLabelUpdater(
    val holder: MainActivityHolder,
    val blockSizeView: TextView,
    val warningSizeView: TextView
) : MultiSlider.OnThumbValueChangeListener {

    override fun onValueChanged(multiSlider: MultiSlider?, thumb: MultiSlider.Thumb?, thumbIndex: Int, value: Int) {
        // Thumb 0 drives the block size label; any other index, including thumb 1, updates the
        // warning label.
        if (thumbIndex == 0) {
            blockSizeView.text = holder.activity.getString(R.string.block_size_fmt, value)
        } else {
            warningSizeView.text = holder.activity.getString(R.string.warning_size_fmt, value)
        }
    }
}
