/*
 * Applies a ColorStateList to a view as image tint, text colour or background tint, chosen by
 * attrId. The single-colour id and the list id of each kind are handled the same way. apply
 * returns true after setting a value, and false when the view type does not fit or the id matches
 * none.
 */
package app.theme.style;

import com.draroza.screenshottouch.R;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


public class TintAction implements ViewAction  {

  public final int attrId;
  public final ColorStateList tintList;

  public TintAction(int attrId, ColorStateList tintList) {
    this.attrId = attrId;
    this.tintList = tintList;
  }

  @Override
  public boolean apply(Context ctx, View view, DrawableLoader loader) {
    if (attrId == R.id.thk_image_tint_color || attrId == R.id.thk_image_tint_color_list) {
      if (view instanceof ImageView) {
        ((ImageView)view).setImageTintList(tintList);
        return true;
      }
    } else if (attrId == R.id.thk_text_color || attrId == R.id.thk_text_color_list) {
      if (view instanceof TextView) {
        ((TextView)view).setTextColor(tintList);
        return true;
      }
    } else if (attrId == R.id.thk_background_tint_color || attrId == R.id.thk_background_tint_color_list) {
      // SRC_ATOP draws the tint only over the opaque pixels of the existing background.
      view.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
      view.setBackgroundTintList(tintList);
      return true;
    }
    // Reached when the id is unknown, or when an image or text id meets a view of the wrong type.
    return false;
  }
}
