/*
 * Locates theme folders, holds the stored current theme id and the two group ranges, and paints an
 * activity's window from the activity group. applyThemeToActivity asks ThemeManager for the status
 * bar color, then for an action bar drawable with a color fallback, and optionally for the content
 * background color. It treats a resolved 0 as nothing to apply.
 */
package app.theme.apply;

import com.draroza.screenshottouch.R;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import app.setting.CaptureCounter;
import app.theme.style.DrawableAction;
import app.theme.style.DrawableLoader;
import app.theme.style.ViewAction;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class ThemeUtils {
    /**
     * The trailing slash lets callers append file names directly; theme 3 maps to
     * <filesDir>/themes/3/, so its version file is <filesDir>/themes/3/version.json.
     */
    public static String getThemeDir(Context context, int themeId) {
        return context.getFilesDir().getAbsolutePath() + "/themes/" + themeId + "/";
    }

    /**
     * Read by ThemeManager's constructor to choose the theme folder; the default 0 falls under
     * applyThemeToActivity's themeId <= 0 early return.
     */
    public static final CaptureCounter currentThemeIdPref = new CaptureCounter("currentThemeId", 0);

    static {
        // created only for its constructor's side effects
        new CaptureCounter("InstallFailedLastThemeId", -1);
    }

    /**
     * Both ranges pass 0 as fallback, so their groups get no night-value base data from a fallback
     * array.
     */
    public static final ThemeRange activityThemes = new ThemeRange(R.string.thk_activity, R.array.thk_activity_names, R.array.thk_activity_ids, 0);
    public static final ThemeRange settingsThemes = new ThemeRange(R.string.thk_common_settings_view, R.array.thk_common_settings_view_names, R.array.thk_common_settings_view_ids, 0);

    public static void applyThemeToActivity(AppCompatActivity activity, boolean invalidateAll) {
        // Theme ids of 0 or below leave the activity untouched, whatever hasTheme says.
        boolean noTheme = ThemeManager.getInstance().themeId <= 0;
        if (noTheme) {
            return;
        }
        int statusColor = ThemeManager.getInstance().resolveColor(activityThemes, R.id.theme_status_bar, R.id.thk_color, 0);
        if (statusColor != 0) {
            activity.getWindow().setStatusBarColor(statusColor);
        }

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            Drawable actionDrawable = null;

            ThemeRange range = activityThemes;
            ThemeManager manager = ThemeManager.getInstance();
            DrawableLoader cache = manager.cache;
            Context context = manager.context;
            int viewType = R.id.theme_action_bar;
            ThemeGroup group = manager.getGroup(range);
            ViewThemer viewThemer = null;
            if (group != ThemeManager.EMPTY && group.hasOverrides) {
                int index = group.indexById.get(viewType);
                if (index >= 0) {
                    viewThemer = group.styles[index];
                }
            }

            // Mirrors resolveColor's lookup, but for the background drawable: nightValues when the
            // group has only base data, otherwise a parsed DrawableAction before the normalValues
            // resource id. Load failures are swallowed and leave the drawable null.
            if (viewThemer != null) {
                int n = R.id.thk_background_drawable;
                if (group.usesBase) {
                    int id = viewThemer.nightValues.get(n);
                    if (id != 0) {
                        try {
                            actionDrawable = context.getResources().getDrawable(id);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    ViewAction action = viewThemer.entries.get(n);
                    if (action instanceof DrawableAction) {
                        actionDrawable = ((DrawableAction) action).createDrawable(cache);
                    } else {
                        int id = viewThemer.normalValues.get(n);
                        if (id != 0) {
                            try {
                                actionDrawable = context.getResources().getDrawable(id);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }

            // A drawable wins over a plain color; the color is tried only when no drawable
            // resolved.
            if (actionDrawable != null) {
                actionBar.setBackgroundDrawable(actionDrawable);
            } else {
                int actionColor = ThemeManager.getInstance().resolveColor(activityThemes, R.id.theme_action_bar, R.id.thk_color, 0);
                if (actionColor != 0) {
                    actionBar.setBackgroundDrawable(new ColorDrawable(actionColor));
                }
            }
        }
        if (invalidateAll) {
            int bgcolor = ThemeManager.getInstance().resolveColor(activityThemes, R.id.theme_default_bg, R.id.thk_color, 0);
            if (bgcolor != 0) {
                activity.findViewById(android.R.id.content).setBackgroundColor(bgcolor);
            }
        }
    }
}
