/*
 * Builds a drawable from theme data and installs it on a view, choosing the view property by the
 * theme attribute id it carries. createDrawable first tries a ConstantState cached in the loader
 * under this action, and otherwise loads one named image or builds a StateListDrawable from
 * per-state file names or colour strings. Whatever it builds is then cached. apply calls
 * createDrawable, picks a setter by attrId and view type, and reapplies padding. It returns true
 * only in the background, image and foreground cases that set something.
 */
package app.theme.style;

import com.draroza.screenshottouch.R;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;


import java.util.HashMap;

public class DrawableAction implements ViewAction {

  /**
   * Resource id from R.id that selects both how createDrawable interprets stateDrawables and which
   * setter apply uses.
   */
  public final int attrId;
  /**
   * Bit set tested by hasFlag; only the text drawable case reads it, using bits 1, 2, 4, 8 and 16.
   */
  public final int flags;
  /**
   * File name resolved against the loader's cacheDir; null when the state-map constructor is used.
   */
  public final String drawableName;
  /**
   * Maps the state names normal, pressed, selected, disabled and checked to file names, or to
   * colour strings when attrId is the background colour id.
   */
  public final HashMap<String, String> stateDrawables;
  /**
   * Pixel padding per side; a side of -1 keeps the view's current value, and null leaves padding
   * alone.
   */
  public Rect padding;
  /**
   * Repeats a plain bitmap on both axes; nine-patch images ignore it.
   */
  public boolean tiled;

  public DrawableAction(int attrId, String drawableName, Rect padding, boolean tiled, int flags) {
    this.attrId = attrId;
    this.drawableName = drawableName;
    this.stateDrawables = null;
    this.padding = padding;
    this.tiled = tiled;
    this.flags = flags;
  }

  public DrawableAction(int attrId, HashMap<String, String> stateDrawables, Rect padding, boolean tiled, int flags) {
    this.attrId = attrId;
    this.drawableName = null;
    this.stateDrawables = stateDrawables;
    this.padding = padding;
    this.tiled = tiled;
    this.flags = flags;
  }

  public final boolean hasFlag(int flag) {
    // True if any bit of flag is set in flags, e.g. flags 6 (2|4) gives true for hasFlag(2) and
    // false for hasFlag(8); because the test is > 0, a result with only the sign bit set counts as
    // false.
    return (flag & flags) > 0;
  }

  public Drawable createDrawable(DrawableLoader loader) {
    Drawable drawable = null;
    // The key is this action object itself, and equals is not overridden here, so each action
    // instance has its own cache entry.
    Drawable.ConstantState drawableConstantState = loader.stateCache.get(this);
    if (drawableConstantState != null) {
      // newDrawable returns a new Drawable sharing the cached state, so views do not share one
      // Drawable instance.
      drawable = drawableConstantState.newDrawable(loader.context.getResources());
    }
    if (drawable == null) {
      if (drawableName != null) {
        // A failed load returns null and caches nothing, so the next call tries again.
        drawable = loader.loadDrawable(drawableName, tiled);
        if (drawable != null) {
          loader.cacheState(this, drawable);
        }
      } else if (stateDrawables != null) {
        // For the background colour id, map values are colour strings, and any value that fails to
        // parse is skipped.
        if (attrId == R.id.thk_background_color) {
          StateListDrawable d = new StateListDrawable();
          drawable = d;
          // StateListDrawable uses the first state set that matches, so a view that is both
          // pressed and selected shows the pressed entry.
          String pressed = stateDrawables.get("pressed");
          if (!TextUtils.isEmpty(pressed)) {
            Integer color = parseColor(pressed);
            if (color != null) {
              d.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color));
            }
          }
          String selected = stateDrawables.get("selected");
          if (!TextUtils.isEmpty(selected)) {
            Integer color = parseColor(selected);
            if (color != null) {
              d.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(color));
            }
          }
          String disabled = stateDrawables.get("disabled");
          if (!TextUtils.isEmpty(disabled)) {
            Integer color = parseColor(disabled);
            if (color != null) {
              d.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(color));
            }
          }
          String normal = stateDrawables.get("normal");
          if (!TextUtils.isEmpty(normal)) {
            Integer color = parseColor(normal);
            if (color != null) {
              // The empty state set matches every state, which is why normal is added last as the
              // fallback.
              d.addState(new int[]{}, new ColorDrawable(color));
            }
          }

          // This is cached even if no colour parsed, leaving an empty StateListDrawable that draws
          // nothing.
          loader.cacheState(this, drawable);
        } else {
          StateListDrawable d = new StateListDrawable();
          drawable = d;
          String pressed = stateDrawables.get("pressed");
          if (pressed != null) {
            Drawable pressedDrawable = loader.loadDrawable(pressed, tiled);
            if (pressedDrawable != null) {
              d.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
            }
          }
          String selected = stateDrawables.get("selected");
          if (selected != null) {
            Drawable selectedDrawable = loader.loadDrawable(selected, tiled);
            if (selectedDrawable != null) {
              d.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
            }
          }
          String disabled = stateDrawables.get("disabled");
          if (disabled != null) {
            Drawable disabledDrawable = loader.loadDrawable(disabled, tiled);
            if (disabledDrawable != null) {
              d.addState(new int[]{-android.R.attr.state_enabled}, disabledDrawable);
            }
          }
          // Records whether a checked image loaded, because that decides how normal is registered
          // below.
          boolean hasCheckedState = false;
          String checked = stateDrawables.get("checked");
          if (checked != null) {
            Drawable checkedDrawable = loader.loadDrawable(checked, tiled);
            if (checkedDrawable != null) {
              hasCheckedState = true;
              d.addState(new int[]{android.R.attr.state_checked}, checkedDrawable);
            }
          }
          String normal = stateDrawables.get("normal");
          if (normal != null) {
            Drawable normalDrawable = loader.loadDrawable(normal, tiled);
            if (normalDrawable != null) {
              if (hasCheckedState) {
                // With a checked image present, normal is limited to the unchecked state, so the
                // two images swap on state_checked; pressed, selected and disabled still come
                // first.
                d.addState(new int[]{-android.R.attr.state_checked}, normalDrawable);
              } else {
                d.addState(new int[]{}, normalDrawable);
              }
            }
          }

          loader.cacheState(this, drawable);
        }
      }
    }
    return drawable;
  }

  @Override
  public boolean apply(Context ctx, View view, DrawableLoader loader) {
    Drawable drawable = createDrawable(loader);
    if (drawable != null) {
      if (attrId == R.id.thk_background_drawable || attrId == R.id.thk_background_color) {
        // A CheckBox takes the drawable as its button image instead of its background.
        if (view instanceof CheckBox) {
          ((CheckBox)view).setButtonDrawable(drawable);
        } else {
          view.setBackgroundDrawable(drawable);
        }
        // Setting a background can replace the view's padding with the drawable's own, such as a
        // nine-patch's, so theme padding is applied afterwards.
        applyPadding(view);
        return true;
      } else if (attrId == R.id.thk_image_drawable) {
        if (view instanceof ImageView) {
          ((ImageView)view).setImageDrawable(drawable);
        } else {
          // Views that are not ImageViews receive the image as their background.
          view.setBackgroundDrawable(drawable);
        }
        applyPadding(view);
        return true;
      } else if (attrId == R.id.thk_foreground_drawable) {
        // Only FrameLayout has a foreground here; any other view falls through and returns false.
        if (view instanceof FrameLayout) {
          ((FrameLayout)view).setForeground(drawable);
          applyPadding(view);
          return true;
        }
      } else if (attrId == R.id.thk_text_drawable) {
        if (view instanceof TextView) {
          TextView textView = (TextView)view;
          // flag 1 clears the text so only the drawable is shown
          if (hasFlag(1)) {
            textView.setText("");
          }
          // flags 2, 4, 8 and 16 place the drawable left, top, right and bottom
          textView.setCompoundDrawablesWithIntrinsicBounds(
              hasFlag(2) ? drawable : null,
              hasFlag(4) ? drawable : null,
              hasFlag(8) ? drawable : null,
              hasFlag(16) ? drawable : null
          );
          // Only padding.left is used, as the gap between the text and its compound drawable.
          if (padding != null) {
            textView.setCompoundDrawablePadding(padding.left);
          }
        }
      }
    }
    // Reached when no drawable was built, the attrId matched no case, the view type did not fit,
    // or after the text drawable case.
    return false;
  }

  /**
   * Each side set to -1 keeps the current value, e.g. padding (10,-1,10,-1) on a view padded
   * 4,6,4,6 gives 10,6,10,6.
   */
  public final void applyPadding(View view) {
    if (padding != null) {
      int left = view.getPaddingLeft();
      int top = view.getPaddingTop();
      int right = view.getPaddingRight();
      int bottom = view.getPaddingBottom();
      view.setPadding(padding.left != -1 ? padding.left : left, padding.top != -1 ? padding.top : top,
          padding.right != -1 ? padding.right : right, padding.bottom != -1 ? padding.bottom : bottom);
    }
  }

  /**
   * Color.parseColor throws for text it cannot read, and that is turned into null here so callers
   * can skip the entry.
   */
  public Integer parseColor(String val) {
    try {
      return Color.parseColor(val);
    } catch (Exception e) {
      // ignore
    }
    return null;
  }

}
