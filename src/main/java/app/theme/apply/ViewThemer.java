/*
 * Holds one view's theme values and writes a bundle of them onto a view. Values live in three
 * per-attribute maps: parsed actions in entries, and plain ints in normalValues and nightValues.
 * As filled from array resources, drawable and color-list attributes hold resource ids and color
 * attributes hold ARGB colors. ThemeManager and ThemeUtils choose which map to read.
 */
package app.theme.apply;

import com.draroza.screenshottouch.R;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.theme.style.ViewAction;

import app.util2.AppUtils;

public class ViewThemer {
    public final SparseArray<ViewAction> entries = new SparseArray<>();
    public final SparseIntArray normalValues = new SparseIntArray();
    public final SparseIntArray nightValues = new SparseIntArray();

    /**
     * Routes a value to nightValues or normalValues by the dark-mode flag, replacing any earlier
     * value for the same id.
     */
    public void putValue(boolean isDarkMode, int id, int value) {
        if (isDarkMode)
            this.nightValues.put(id, value);
        else
            this.normalValues.put(id, value);
    }

    //<editor-fold defaultstate="collapsed" desc="apply">
    public boolean applyAttributes(Context context, View view, SparseIntArray attrBundle) {
        // Applies every key in attrBundle in ascending key order, reading each value as a resource
        // id or a color according to its key. Unmatched keys, and views of the wrong widget type
        // for a key, are skipped. It returns false in every case.
        for (int i = 0; i < attrBundle.size(); i++) {
            int id = attrBundle.keyAt(i);
            int value = attrBundle.valueAt(i);

            if (id == R.id.thk_background_drawable) {
                // A CheckBox takes this drawable as its button instead of its background.
                if (view instanceof CheckBox)
                    ((CheckBox) view).setButtonDrawable(value);
                else
                    view.setBackgroundResource(value);
            } else if (id == R.id.thk_background_color) {
                view.setBackgroundDrawable(new ColorDrawable(value));
            } else if (id == R.id.thk_image_drawable) {
                if (view instanceof ImageView)
                    ((ImageView) view).setImageResource(value);
            } else if (id == R.id.thk_text_color) {
                if (view instanceof TextView)
                    ((TextView) view).setTextColor(value);
            } else if (id == R.id.thk_text_color_list) {
                // getColorStateList throws for an unknown id, which ends the loop and leaves later
                // keys unapplied.
                if (view instanceof TextView)
                    ((TextView) view).setTextColor(context.getResources().getColorStateList(value));
            } else if (id == R.id.thk_text_hint_color) {
                if (view instanceof TextView)
                    ((TextView) view).setHintTextColor(value);
            } else if (id == R.id.thk_text_shadow_color) {
                // Shadow radius and vertical offset are both 1 dp; the horizontal offset is 0.
                if (view instanceof TextView)
                    ((TextView) view).setShadowLayer(AppUtils.dpToPxDefault(1.0F), 0, AppUtils.dpToPxDefault(1.0F), value);
            } else if (id == R.id.thk_foreground_drawable) {
                if (view instanceof FrameLayout)
                    ((FrameLayout) view).setForeground(context.getResources().getDrawable(value));
            } else if (id == R.id.thk_image_tint_color) {
                if (view instanceof ImageView) {
                    ((ImageView) view).setColorFilter(value, PorterDuff.Mode.SRC_ATOP);
                }
            } else if (id == R.id.thk_image_tint_color_list) {
                if (view instanceof ImageView) {
                    ColorStateList stateList = context.getResources().getColorStateList(value);
                    ((ImageView) view).setImageTintList(stateList);
                }
            } else if (id == R.id.thk_background_tint_color_list) {
                ColorStateList stateList = context.getResources().getColorStateList(value);
                view.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
                view.setBackgroundTintList(stateList);
            } else if (id == R.id.thk_background_tint_color) {
                // ColorDrawable backgrounds are recolored in place; other drawables are mutated
                // first so the filter doesn't reach other views sharing the same drawable state.
                // Views without a background are left alone.
                Drawable drawable = view.getBackground();
                if (drawable != null) {
                    if (drawable instanceof ColorDrawable)
                        ((ColorDrawable) drawable).setColor(value);
                    else
                        drawable.mutate().setColorFilter(value, PorterDuff.Mode.SRC_ATOP);

                }
            } else if (id == R.id.thk_color) {
                // thk_color on a text view sets the text color just as thk_text_color does.
                if (view instanceof TextView)
                    ((TextView) view).setTextColor(value);
            }
        }
        return false;
    }
    //</editor-fold>
}
