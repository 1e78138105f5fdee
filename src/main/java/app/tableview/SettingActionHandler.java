/*
 * Runs the action attached to a setting row. It first flips a boolean preference and its check
 * mark, then reads the action string. Depending on that string, it opens the in-app web view,
 * starts an activity by class name, or views an http, https or market URI.
 */
package app.tableview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.debug.LegacyLogger;
import app.setting.BooleanPreference;
import app.setting.Setting;

import com.draroza.base.activity.WebViewActivity;
import com.draroza.base.view.CommonSettingsView;

/**
 * Action handler
 */
public class SettingActionHandler {
    public final Activity activity;

    /**
     * Constructor
     *
     * @param activity Activity
     */
    public SettingActionHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * Supplies the {@link SettingActionHandler}
     */
    public interface HandlerFactory {
        SettingActionHandler getActionHandler();
    }

    /**
     * @param key Preference Key
     * @param view Setting Item view
     * @param action Action
     */
    public void handleAction(String key, Setting setting, CommonSettingsView view, String action) {
        if (setting != null && setting instanceof BooleanPreference) {
            BooleanPreference p = (BooleanPreference) setting;
            // The new value is the inverse of what the view shows, and it is written to both the
            // view and the preference so the two match.
            boolean v = !view.isChecked();
            view.setChecked(v);
            p.setValue(v);
        }

        // A null or "-" action means the row only toggles.
        if (action == null || "-".equals(action)) {
            return;
        } else if (WebViewActivity.class.getName().equals(action)) {
            // An action equal to WebViewActivity's class name opens it with the view's title and
            // URL parameters.
            activity.startActivity(WebViewActivity.createIntent(activity, view.getActionParamTitle(), view.getActionParamUrl()));
            return;
        } else if (action.startsWith("com.draroza.base.activity.")) {
            // 인라인 activity 오픈
            try {
                // The action string is loaded as a class name within the prefix checked above; a
                // missing class is logged and nothing opens.
                Class<?> cls = Class.forName(action);
                Intent intent = new Intent(activity, cls);
                // The view's extra, layout and title parameters travel as the "param", "layout"
                // and "title" extras.
                intent.putExtra("param", view.getActionParamExtra());
                intent.putExtra("layout", view.getActionParamLayout());
                intent.putExtra("title", view.getActionParamTitle());
                activity.startActivity(intent);
            } catch (Exception e) {
                LegacyLogger.logException(e);
            }
            return;
        } else {
            // Any other action is parsed as a URI, and only the three listed schemes open, so an
            // https address goes to ACTION_VIEW while a mailto one is ignored.
            Uri uri = Uri.parse(action);
            String scheme = uri == null ? null : uri.getScheme();
            if ("http".equals(scheme) || "https".equals(scheme) || "market".equals(scheme)) {
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    activity.startActivity(i);
                } catch (Exception e) {
                    // A failure to start the viewer is swallowed, so the tap does nothing.
                    return;
                }
            }
        }
    }
}
