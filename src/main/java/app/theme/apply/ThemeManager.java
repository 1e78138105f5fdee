/*
 * Loads the active theme and answers color lookups for groups of themable views. The singleton
 * constructor reads the current theme id, checks that theme's version.json, takes attribute maps
 * from the registered mapper and loads theme.json. getGroup builds each group once from array
 * resources and caches it. It writes a fallback array into night values, the mapper's array into
 * normal values, and JSON overrides through the parser. resolveColor reads a group back: night
 * values when the group has only base data, otherwise parsed actions and then normal values.
 */
package app.theme.apply;

import com.draroza.screenshottouch.R;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import app.debug.LegacyLogger;
import app.base.ProviderRegistry;
import app.theme.style.DrawableLoader;
import app.theme.style.ThemeParser;
import app.theme.style.TintAction;
import app.theme.style.ViewAction;
import app.ui.FileUtils;

import app.util2.AppUtils;

import java.io.File;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class ThemeManager {
    /**
     * Shared placeholder for groups whose resources failed to load; callers compare against it by
     * identity before touching its styles, which are null.
     */
    public static final ThemeGroup EMPTY = new ThemeGroup(null, null, null);
    public final Context context;
    /**
     * Built groups keyed by the group's name string resource id, so each group is assembled only
     * once per manager.
     */
    public final SparseArray<ThemeGroup> groups = new SparseArray<>();
    public final DrawableLoader cache = new DrawableLoader();
    public final ThemeParser jsonSource = new ThemeParser();
    public int themeId = -1;
    public boolean hasTheme;
    public SparseIntArray attrIndex;
    public Pair<Integer, Integer> sizePair;
    public final ThemeDataMapper mapper;

    //<editor-fold defaultstate="collapsed" desc="Singleton">
    public static class InstanceHolder {
        /**
         * Created on the first getInstance call; JVM class initialisation makes that creation
         * happen once, even across threads.
         */
        public static final ThemeManager INSTANCE = new ThemeManager();
    }

    public static ThemeManager getInstance() {
        return InstanceHolder.INSTANCE;
    }
    //</editor-fold>

    private ThemeManager() {
        this.context = AppUtils.getApplication();
        // The mapper may be absent; attrIndex and sizePair then stay null and loadGroupAttributes
        // skips the mapper's arrays.
        this.mapper = (ThemeDataMapper) ProviderRegistry.SingletonHolder.INSTANCE.getProvider(ProviderRegistry.ProviderType.ThemeDataMapperProvider);
        int currentId = ThemeUtils.currentThemeIdPref.getValue();
        String path = ThemeUtils.getThemeDir(context, currentId) + "version.json";
        String json = FileUtils.readFile(path);
        // Version codes: -1 when the file text is empty, -2 when it can't be parsed or lacks an
        // integer version, otherwise the stored number; {"version":3} gives 3 and counts as a
        // theme.
        int version = -1;
        if (!TextUtils.isEmpty(json))
            try {
                version = new JSONObject(json).getInt("version");
            } catch (Exception e) {
                LegacyLogger.logException(e);
                version = -2;
            }
        boolean hasTheme = version >= 0;

        this.themeId = currentId;
        this.hasTheme = hasTheme;
        this.attrIndex = mapper != null ? mapper.getAttrMap(currentId) : null;
        this.sizePair = mapper != null ? mapper.getSizePair(currentId) : null;

        // point the loader at the current theme's folder and drop cached entries
        this.cache.cacheDir = new File(ThemeUtils.getThemeDir(this.cache.context, currentId));
        this.cache.stateCache.evictAll();
        this.cache.bitmapCache.evictAll();

        // Cleared first so that a failed read below leaves it null, which loadGroupAttributes
        // treats as having no JSON overrides.
        this.jsonSource.themeJson = null;
        if (hasTheme) {
            try {
                String path2 = ThemeUtils.getThemeDir(AppUtils.getApplication(), currentId) + "theme.json";
                String json2 = FileUtils.readFile(path2);
                this.jsonSource.themeJson = new JSONObject(json2);
            } catch (Exception e) {
                LegacyLogger.logException(e);
            }
        }

        groups.clear();
    }

    //<editor-fold defaultstate="collapsed" desc="get group">
    public final ThemeGroup getGroup(ThemeRange range) {
        // Builds the group on first request: names and view ids come from array resources, and
        // non-resource entries in the id array become 0. The fallback array and the theme
        // attributes are applied before caching. Any failure caches EMPTY under the same key, so a
        // broken group is not rebuilt on later calls.
        ThemeGroup group = groups.get(range.nameResId);
        if (group == null) {
            try {
                String name = context.getString(range.nameResId);
                String[] names = context.getResources().getStringArray(range.namesResId);
                TypedArray ids = context.getResources().obtainTypedArray(range.idsResId);
                int[] idsData = new int[ids.length()];
                for (int i = 0; i < ids.length(); i++) {
                    idsData[i] = ids.getResourceId(i, 0);
                }
                // The ids are copied out before the TypedArray is recycled, since nothing after
                // this reads it.
                ids.recycle();

                group = new ThemeGroup(name, names, idsData);

                if (range.fallbackResId != 0) {
                    // Fallback data is written with isDarkMode true, into nightValues, which
                    // resolveColor reads only when the group ends up with usesBase set.
                    applyTypedArray(group, range.fallbackResId, true);
                }

                loadGroupAttributes(range.nameResId, group);

                groups.put(range.nameResId, group);
            } catch (Exception e) {
                LegacyLogger.logException(e);
                group = EMPTY;
                groups.put(range.nameResId, group);
            }
        }
        return group;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="typed array">
    public final boolean applyTypedArray(ThemeGroup group, int arrayId, boolean isDarkMode) {
        // Walks an array resource laid out as a view id, then attribute/value pairs, then the next
        // view id, and stores each value in that view's style: nightValues when isDarkMode is
        // true, normalValues otherwise. Drawable and color-list attributes keep the resource id;
        // plain color attributes store the resolved ARGB color. Returns false only when reading
        // the array throws, and the array is recycled either way.
        TypedArray arr = null;
        try {
            arr = context.getResources().obtainTypedArray(arrayId);
            int currType = arr.getResourceId(0, 0);
            int i = 1;
            // layout: a view id followed by attribute/value pairs, up to the next view id
            nextView:
            while (i < arr.length()) {
                // Trace for [viewA, thk_text_color, @color/x, thk_background_drawable,
                // @drawable/y, viewB, thk_color, @color/z]: viewA is read before the loop with
                // i=1. The inner loop stores x's color and y's id for viewA, then reads viewB at
                // i=5. It jumps back here with i=6 and stores z's color for viewB until the array
                // ends.
                int index = group.indexById.get(currType);
                if (index >= 0) {
                    while (i < arr.length()) {
                        currType = arr.getResourceId(i++, 0);
                        if (currType == R.id.thk_background_drawable
                                || currType == R.id.thk_foreground_drawable
                                || currType == R.id.thk_image_drawable
                                || currType == R.id.thk_image_tint_color_list
                                || currType == R.id.thk_text_color_list
                        ) {
                            ViewThemer viewThemer = group.getOrCreateStyle(index);
                            int currId = arr.getResourceId(i++, 0);
                            if (isDarkMode)
                                viewThemer.nightValues.put(currType, currId);
                            else
                                viewThemer.normalValues.put(currType, currId);
                        } else if (currType == R.id.thk_color
                                || currType == R.id.thk_background_color
                                || currType == R.id.thk_background_tint_color
                                || currType == R.id.thk_image_tint_color
                                || currType == R.id.thk_text_color
                                || currType == R.id.thk_text_hint_color
                                || currType == R.id.thk_text_shadow_color
                        ) {
                            // The value index is consumed before the try, so a color that fails to
                            // resolve drops only its own pair and the walk stays aligned on the
                            // next attribute id.
                            int currId = arr.getResourceId(i++, 0);
                            try {
                                ViewThemer viewThemer = group.getOrCreateStyle(index);
                                // Resolved here, so the stored int is a color, not a resource id.
                                int value = context.getResources().getColor(currId);
                                if (isDarkMode)
                                    viewThemer.nightValues.put(currType, value);
                                else
                                    viewThemer.normalValues.put(currType, value);
                            } catch (Exception ex) {
                            }
                        } else {
                            // not an attribute: currType is the next view id
                            continue nextView;
                        }
                    }
                    // The array ended with this view's attributes.
                    break;
                }
                currType = arr.getResourceId(i++, 0);
            }
            return true;
        } catch (Exception e) {
            LegacyLogger.logException(e);
            return false;
        } finally {
            if (arr != null) {
                arr.recycle();
            }
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="load attributes">
    public final void loadGroupAttributes(int id, ThemeGroup group) {
        // Loads theme data on top of the fallback: the mapper's array for this group goes into
        // normalValues, then the theme.json object named after the group goes through the parser.
        // usesBase ends true only when the mapper array was absent or failed and theme.json has no
        // object for the group name.
        boolean anyNonEmpty = false;
        if (this.attrIndex != null) {
            int index = this.attrIndex.get(id);
            // SparseIntArray.get returns 0 for a missing key, so 0 here means the mapper has no
            // array for this group.
            if (index != 0) {
                anyNonEmpty |= applyTypedArray(group, index, false);
            }
        }

        // json overrides
        if (this.hasTheme && jsonSource.themeJson != null) {

            JSONObject moduleJson = jsonSource.themeJson.optJSONObject(group.name);
            if (moduleJson != null) {

                // Position i ties a JSON key in names to the style slot of the view id at the same
                // position in ids.
                for (int i = 0; i < group.names.length; i++) {
                    JSONObject eachJson = moduleJson.optJSONObject(group.names[i]);
                    if (eachJson != null) {
                        ViewThemer viewThemer = group.getOrCreateStyle(i);
                        String keyString = group.names[i];

                        // drawables
                        jsonSource.parseDrawable(viewThemer, eachJson, R.id.thk_background_drawable, "background");
                        jsonSource.parseDrawable(viewThemer, eachJson, R.id.thk_image_drawable, "image");
                        jsonSource.parseDrawable(viewThemer, eachJson, R.id.thk_foreground_drawable, "foreground");
                        jsonSource.parseDrawable(viewThemer, eachJson, R.id.thk_text_drawable, "text_image");

                        // colors
                        jsonSource.parseColorStateList(viewThemer, keyString, eachJson, R.id.thk_text_color, "text_color");
                        jsonSource.parseColorStateList(viewThemer, keyString, eachJson, R.id.thk_image_tint_color, "image_tintcolor");
                        jsonSource.parseColorStateList(viewThemer, keyString, eachJson, R.id.thk_background_tint_color, "background_tintcolor");
                        jsonSource.parseColorValue(viewThemer, keyString, eachJson, R.id.thk_background_color, "background_color");
                        jsonSource.parseColorValue(viewThemer, keyString, eachJson, R.id.thk_color, "color");
                        jsonSource.parseColorValue(viewThemer, keyString, eachJson, R.id.thk_text_hint_color, "text_hint_color");
                        jsonSource.parseColorValue(viewThemer, keyString, eachJson, R.id.thk_text_shadow_color, "text_shadow_color");

                        if (eachJson.has("data")) {
                            // "data" is stored as a plain int in normalValues under thk_data, with
                            // 0 when the value isn't an integer.
                            viewThemer.putValue(false, R.id.thk_data, eachJson.optInt("data"));
                        }
                    }
                }

                // Finding the group's object is enough to count as non-empty, even if none of its
                // keys match a view name.
                anyNonEmpty = true;
            }
        }

        group.usesBase = !anyNonEmpty;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="resolve color">
    public int resolveColor(ThemeRange range, int viewType, int attrId, int defaultColor) {
        // Returns the color for one attribute of one view, or defaultColor when the group is EMPTY
        // or has no styles, or when the view has no style or no value for the attribute.
        // Color-list attributes resolve to the list's default color; plain color attributes return
        // the stored ARGB value.
        ThemeGroup group = getGroup(range);
        if (group != EMPTY && group.hasOverrides) {
            int index = group.indexById.get(viewType);
            ViewThemer viewThemer = null;
            if (index >= 0) {
                viewThemer = group.styles[index];
            }
            if (viewThemer != null) {
                ColorStateList colorStateList = null;
                Context context = this.context;
                // With only base data the fallback's nightValues are the source; otherwise a
                // parsed TintAction takes priority over the mapper's normalValues.
                if (group.usesBase) {
                    if (attrId == R.id.thk_text_color_list || attrId == R.id.thk_image_tint_color_list) {
                        int currId = viewThemer.nightValues.get(attrId);
                        if (currId != 0)
                            try {
                                colorStateList = context.getResources().getColorStateList(currId);
                            } catch (Exception e) {
                            }
                    }
                } else {
                    ViewAction action = viewThemer.entries.get(attrId);
                    if (action instanceof TintAction) {
                        colorStateList = ((TintAction) action).tintList;
                    } else {
                        if (attrId == R.id.thk_text_color_list || attrId == R.id.thk_image_tint_color_list) {
                            int currId = viewThemer.normalValues.get(attrId);
                            if (currId != 0)
                                try {
                                    colorStateList = context.getResources().getColorStateList(currId);
                                } catch (Exception e) {
                                }
                        }
                    }
                }

                if (colorStateList != null) {
                    // Example: a text color list whose default is 0xFF212121 yields 0xFF212121,
                    // whatever the other states hold.
                    return colorStateList.getDefaultColor();
                } else {
                    // Without a list, plain color attributes return their stored int; thk_color
                    // stored as 0xFF3366CC for theme_status_bar returns 0xFF3366CC. indexOfKey is
                    // used instead of get so that a stored 0 is told apart from a missing key.
                    if (group.usesBase) {
                        int colorIndex = viewThemer.nightValues.indexOfKey(attrId);
                        if (colorIndex >= 0) {
                            return viewThemer.nightValues.valueAt(colorIndex);
                        }
                    } else {
                        ViewAction action = viewThemer.entries.get(attrId);
                        if (action instanceof TintAction) {
                            return ((TintAction) action).tintList.getDefaultColor();
                        } else {
                            int colorIndex = viewThemer.normalValues.indexOfKey(attrId);
                            if (colorIndex >= 0) {
                                return viewThemer.normalValues.valueAt(colorIndex);
                            }
                        }
                    }
                }
            } else {
                // no style for this view
                return defaultColor;
            }
        }
        // no resource
        return defaultColor;
    }
    //</editor-fold>
}
