package shared.ui.widget.tooltip;

import android.view.View;

import androidx.appcompat.widget.TooltipCompat;

/**
 * Tooltips on views, also on platform versions before tooltips were built in.
 */
public class TooltipUtils {

    /**
     * The text shows on a long press (and on hover where there is a pointer).
     */
    public static void setTooltip(View view, String text) {
        TooltipCompat.setTooltipText(view, text);
    }
}
