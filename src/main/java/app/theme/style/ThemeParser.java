/*
 * Reads theme JSON nodes and registers ViewActions in themer.entries under an attribute id, or
 * passes plain colours to themer.putValue. A drawable key holds either a file name or an object of
 * per-state names with optional padding, flag and tilemode. A colour key holds either a colour
 * string or an object of per-state colours. Padding strings of one, two or four space-separated dp
 * values are converted to pixels, and "-1" marks a side to keep.
 */
package app.theme.style;

import com.draroza.screenshottouch.R;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;

import app.theme.apply.ViewThemer;
import app.util2.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ThemeParser {

  public JSONObject themeJson;

  public final void parseDrawable(ViewThemer themer, JSONObject node, int attrId, String key) {
    // opt returns null for an absent key, so nothing is registered.
    Object obj = node.opt(key);
    if (obj != null) {
      HashMap<String,String> stateDrawables;
      Rect padding;
      boolean tiled;
      int flags;
      if (obj instanceof JSONObject) {
        // a state set
        JSONObject state = (JSONObject)obj;
        stateDrawables = new HashMap<>();
        // optString returns "" for a missing key, so the isEmpty checks skip states that are not
        // given.
        String normal = state.optString("normal");
        if (!TextUtils.isEmpty(normal)) {
          stateDrawables.put("normal", normal);
        }
        String pressed = state.optString("pressed");
        if (!TextUtils.isEmpty(pressed)) {
          stateDrawables.put("pressed", pressed);
        }
        String selected = state.optString("selected");
        if (!TextUtils.isEmpty(selected)) {
          stateDrawables.put("selected", selected);
        }
        String disabled = state.optString("disabled");
        if (!TextUtils.isEmpty(disabled)) {
          stateDrawables.put("disabled", disabled);
        }
        String checked = state.optString("checked");
        if (!TextUtils.isEmpty(checked)) {
          stateDrawables.put("checked", checked);
        }
        padding = parsePadding(state.optString("padding"), key);
        // A missing flag becomes 0, so no flag bits are set.
        flags = state.optInt("flag");
        // Tiling turns on whenever tilemode is present, whatever its value.
        tiled = state.has("tilemode");
      } else {
        String drawableName = null;
        if (obj instanceof String) {
          drawableName = (String)obj;
        } else {
          // Non-string values use their string form, e.g. the number 5 becomes the name "5".
          drawableName = String.valueOf(obj);
        }
        if (!TextUtils.isEmpty(drawableName)) {
          // The plain form carries no padding, flags or tiling.
          DrawableAction w = new DrawableAction(attrId, drawableName, null, false, 0);
          themer.entries.put(attrId, w);
        }
        return;
      }
      // An object with no state names registers nothing, even if padding or flags are present.
      if (!stateDrawables.isEmpty()) {
        // A single state is collapsed into a one-image action shown in every state, e.g.
        // {"pressed":"a.png"} shows a.png all the time.
        if (stateDrawables.size() == 1) {
          String[] json = stateDrawables.values().toArray(new String[1]);
          DrawableAction w = new DrawableAction(attrId, json[0], padding, tiled, flags);
          themer.entries.put(attrId, w);
        } else {
          DrawableAction w = new DrawableAction(attrId, stateDrawables, padding, tiled, flags);
          themer.entries.put(attrId, w);
        }
      }
    }
  }

  public final void parseColorStateList(ViewThemer themer, String widget, JSONObject obj, int attrId, String key) {
    Object colorData = obj.opt(key);
    if (colorData != null) {
      if (colorData instanceof JSONObject) {
        JSONObject colorObject = (JSONObject)colorData;
        ColorStateList colorStateList = null;
        // With the null fallback, a missing state stays null and is never parsed.
        String normal = colorObject.optString("normal", null);
        String pressed = colorObject.optString("pressed", null);
        String selected = colorObject.optString("selected", null);
        String disabled = colorObject.optString("disabled", null);

        ArrayList<int[]> states = new ArrayList<>();
        ArrayList<Integer> colorList = new ArrayList<>();

        // Order matters because ColorStateList picks the first matching set: pressed, then
        // selected, then disabled, then the empty set for normal as the catch-all.
        Integer pressedColor = pressed != null ? parseColor(pressed) : null;
        if (pressedColor != null) {
          states.add(new int[]{android.R.attr.state_pressed});
          colorList.add(pressedColor);
        }
        Integer selectedColor = selected != null ? parseColor(selected) : null;
        if (selectedColor != null) {
          states.add(new int[]{android.R.attr.state_selected});
          colorList.add(selectedColor);
        }
        Integer disabledColor = disabled != null ? parseColor(disabled) : null;
        if (disabledColor != null) {
          states.add(new int[]{-android.R.attr.state_enabled});
          colorList.add(disabledColor);
        }
        Integer normalColor = normal != null ? parseColor(normal) : null;
        if (normalColor != null) {
          states.add(new int[]{});
          colorList.add(normalColor);
        }

        if (!states.isEmpty()) {
          int[][] stateSets = states.toArray(new int[states.size()][]);
          int[] colors = new int[colorList.size()];
          for (int i = 0; i < colorList.size(); i++) {
            colors[i] = colorList.get(i);
          }
          // states and colorList grow together, so index i of each describes the same entry.
          colorStateList = new ColorStateList(stateSets, colors);
        }

        if (colorStateList != null) {
          // The list is stored with the caller's attrId, and TintAction uses that id to pick image
          // tint, text colour or background tint.
          TintAction w = new TintAction(attrId, colorStateList);
          themer.entries.put(attrId, w);
        }
      } else {
        String colorValue = null;
        if (colorData instanceof String) {
          colorValue = (String)colorData;
        } else {
          colorValue = String.valueOf(colorData);
        }
        if (!TextUtils.isEmpty(colorValue)) {
          try {
            // An unparseable colour throws here and is silently dropped.
            themer.putValue(false, attrId, Color.parseColor(colorValue));
          } catch (Exception e) {
            // ignore
          }
        }
      }
    }
  }

  public final Rect parsePadding(String padding, String key) {
    if (!TextUtils.isEmpty(padding)) {
      String[] tokens = TextUtils.split(padding, " ");
      // One value sets all four sides, e.g. "8" becomes 8 dp converted to pixels on each side.
      if (tokens.length == 1) {
        int p = "-1".equals(tokens[0]) ? -1 : AppUtils.dpToPxDefault(Float.valueOf(tokens[0]));
        Rect padRect = new Rect();
        padRect.left = p;
        padRect.top = p;
        padRect.right = p;
        padRect.bottom = p;
        return padRect;
      } else if (tokens.length == 2) {
        int px = "-1".equals(tokens[0]) ? -1 : AppUtils.dpToPxDefault(Float.valueOf(tokens[0]));
        int py = "-1".equals(tokens[1]) ? -1 : AppUtils.dpToPxDefault(Float.valueOf(tokens[1]));
        Rect padRect = new Rect();
        padRect.left = px;
        padRect.top = py;
        padRect.right = px;
        padRect.bottom = py;
        return padRect;
      } else if (tokens.length == 4) {
        Rect padRect = new Rect();
        padRect.left = "-1".equals(tokens[0]) ? -1 : AppUtils.dpToPxDefault(Float.valueOf(tokens[0]));
        padRect.top = "-1".equals(tokens[1]) ? -1 : AppUtils.dpToPxDefault(Float.valueOf(tokens[1]));
        padRect.right = "-1".equals(tokens[2]) ? -1 : AppUtils.dpToPxDefault(Float.valueOf(tokens[2]));
        padRect.bottom = "-1".equals(tokens[3]) ? -1 : AppUtils.dpToPxDefault(Float.valueOf(tokens[3]));
        return padRect;
      }
    }
    // Empty input, or any other token count such as three, yields null, so the action leaves
    // padding alone.
    return null;
  }

  public final void parseColorValue(ViewThemer themer, String widget, JSONObject obj, int attrId, String key) {
    Object colorData = obj.opt(key);

    // instanceof is false for null and for numbers, so those values are ignored.
    if (colorData instanceof String) {
      String colorValue = (String)colorData;
      if (!TextUtils.isEmpty(colorValue)) {
        try {
          themer.putValue(false, attrId, Color.parseColor(colorValue));
        } catch (Exception e) {
        }
      }
    } else if (colorData instanceof JSONObject) {
      // Only the background colour id accepts a state object here, and it becomes a DrawableAction
      // whose map holds colour strings.
      if (attrId == R.id.thk_background_color) {
        JSONObject state = (JSONObject)colorData;
        HashMap<String,String> stateDrawables = new HashMap<>();
        String normal = state.optString("normal");
        if (!TextUtils.isEmpty(normal)) {
          stateDrawables.put("normal", normal);
        }
        String pressed = state.optString("pressed");
        if (!TextUtils.isEmpty(pressed)) {
          stateDrawables.put("pressed", pressed);
        }
        String selected = state.optString("selected");
        if (!TextUtils.isEmpty(selected)) {
          stateDrawables.put("selected", selected);
        }
        String disabled = state.optString("disabled");
        if (!TextUtils.isEmpty(disabled)) {
          stateDrawables.put("disabled", disabled);
        }
        Rect padding = parsePadding(state.optString("padding"), key);
        if (!stateDrawables.isEmpty()) {
          // This path never reads checked, tilemode or flag.
          DrawableAction w = new DrawableAction(attrId, stateDrawables, padding, false, 0);
          themer.entries.put(attrId, w);
        }
      }
    }
  }

  public Integer parseColor(String color) {
    try {
      return Color.parseColor(color);
    } catch (Exception e) {
      // ignore
    }
    return null;
  }

}
