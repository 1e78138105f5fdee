/*
 * Grows a view's layout height linearly from zero toward targetHeight.
 */
package app.ui.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class ExpandAnimation extends Animation {
    public final View view;
    public final int targetHeight;

    public ExpandAnimation(View view, int targetHeight) {
        this.view = view;
        this.targetHeight = targetHeight;
    }

    /**
     * For example, targetHeight 300 at time 0.5 gives 150. The last frame switches to
     * WRAP_CONTENT, so the final size follows the content rather than targetHeight.
     */
    @Override
    public void applyTransformation(float interpolatedTime, Transformation transform) {
        view.getLayoutParams().height = interpolatedTime == 1
                ? ViewGroup.LayoutParams.WRAP_CONTENT
                : (int) (targetHeight * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
