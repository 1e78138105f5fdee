package app.ui;

import android.view.View;

/**
 * Shows and hides views. A null view is ignored, so callers can pass the result of findViewById
 * directly.
 */
public class ViewHider {

    public static void show(View view) {
        setVisible(view, true);
    }

    /**
     * Hidden views are GONE, so they take no space in the layout.
     */
    public static void hide(View view) {
        setVisible(view, false);
    }

    public static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
