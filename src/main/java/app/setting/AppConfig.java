/*
 * Declares the app's named settings as static fields, and each constructor registers its key in
 * Setting.registry. Loading this class therefore puts every one of them in the registry used by
 * clearAll and applyAllDefaults. Values are read lazily from the settings table on the first
 * getValue call. Static blocks and field initializers run in text order, so the unreferenced
 * app_version counter is registered first. getExtraColors decodes the JSON kept in
 * colorPickerExtraColors.
 */
package app.setting;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.util2.AppUtils;

public abstract class AppConfig {
    static {
        // registered only, no reference is kept
        new CaptureCounter("app_version", AppUtils.getVersionCode());
    }

    public final static LongSetting lastVersionCheckTime = new LongSetting("last_version_check_time", 0);
    /**
     * Both version counters default to the installed version code, so until a value is stored the
     * server and minimum versions read as equal to the running app.
     */
    public final static CaptureCounter serverVersion = new CaptureCounter("server_version", AppUtils.getVersionCode());
    public final static CaptureCounter minVersion = new CaptureCounter("min_version", AppUtils.getVersionCode());
    public final static StringSetting newVersionDescription = new StringSetting("new_version_description", "New version is updated!");
    public final static BooleanPreference showNewVersionAlert = new BooleanPreference("show_new_version_alert", false);
    public final static CaptureCounter recommendIntervalDay = new CaptureCounter("recommend_interval_day", 0);
    public final static CaptureCounter recommendMinVersion = new CaptureCounter("recommend_min_version", 0);
    public final static LongSetting lastRecommendShowingTime = new LongSetting("last_recommend_showing_time", 0);
    public final static CaptureCounter logSampling = new CaptureCounter("logSampling", 0);
    public final static StringSetting logAcceptVersion = new StringSetting("logAcceptVersion", "");
    public final static StringSetting logLevel = new StringSetting("logLevel", "v");
    public final static StringSetting userPasscode = new StringSetting("user_passcode", "");
    public final static BooleanPreference enabledPasscode = new BooleanPreference("enabled_passcode", false);
    public final static StringSetting appUuid = new StringSetting("appUUID", "");

    public final static StringSetting colorPickerExtraColors;

    static {
        // With the null default, getValue returns null when no row exists; autoRestore lets
        // applyAllDefaults reset the setting, which StringSetting.setValue stores as an empty
        // string.
        StringSetting extraColors = new StringSetting("colorPickerExtraColors", null);
        extraColors.autoRestore = true;
        colorPickerExtraColors = extraColors;
    }

    // Root URL of the Drive API; the start command and tests point it at the local Drive server.
    public final static StringSetting driveRootUrl = new StringSetting("drive_root_url", "https://www.googleapis.com/");
    // The backend's address (LogService, SendCommentActivity, DeviceUtil); a local server's in
    // tests and runs.
    public final static StringSetting backendUrl = new StringSetting("backend_url", "http://backend.example");
    // Set only when the backend accepts a promotion key (DeviceUtil).
    public final static StringSetting promotionKey = new StringSetting("promotion_key", "");

    /**
     * Expects an object such as {"extraColors":[1,2]} and returns [1, 2]. Any exception, including
     * a null or malformed value, stops parsing and returns whatever was added so far; for example,
     * [1, 2, "x"] under that key yields [1, 2].
     */
    public static List<Integer> getExtraColors() {
        List<Integer> colors = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(colorPickerExtraColors.getValue());
            JSONArray array = json.getJSONArray("extraColors");
            for (int i = 0; i < array.length(); i++) {
                colors.add(array.getInt(i));
            }
        } catch (Exception ex) {
        }
        return colors;
    }
}
