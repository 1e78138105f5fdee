/*
 * Shrinks a view's layout height linearly from startHeight to zero, then hides the view.
 */
package app.ui.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class CollapseAnimation extends Animation {
    public final View view;
    public final int startHeight;

    public CollapseAnimation(View view, int startHeight) {
        this.view = view;
        this.startHeight = startHeight;
    }

    /**
     * For example, startHeight 200 at time 0.25 gives 200 - 50 = 150. The final frame sets GONE
     * instead of height 0, which leaves the last height in the layout params.
     */
    @Override
    public void applyTransformation(float interpolatedTime, Transformation transform) {
        if (interpolatedTime == 1) {
            view.setVisibility(View.GONE);
        } else {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = startHeight - (int) (startHeight * interpolatedTime);
            view.requestLayout();
        }
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
