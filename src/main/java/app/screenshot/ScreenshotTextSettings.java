package app.screenshot;

import org.json.JSONObject;

/**
 * The watermark drawn on captures. INSTANCE is read once from the JSON that
 * WaterMarkSettingsActivity keeps in AppSettings.waterMarkSettings (same keys); that screen edits
 * the instance in place and stores it again.
 */
public class ScreenshotTextSettings {
    /**
     * Distance of the watermark from the image edges, and (with MARGIN_SMALL_PX) the padding
     * inside its background: the background starts one large margin before the text origin, the
     * text one small margin after it, so with the large margin twice the small one the padding is
     * the same on every side.
     */
    public static final int MARGIN_LARGE_PX = 20;
    public static final int MARGIN_SMALL_PX = 10;

    public static final ScreenshotTextSettings INSTANCE =
            new ScreenshotTextSettings(AppSettings.waterMarkSettings.getValue());

    public String text;
    public boolean isBackgroundColor;
    public int backgroundColor;
    /**
     * 0-255.
     */
    public int backgroundAlpha;
    public int textColor;
    /**
     * In dp.
     */
    public int textSize;
    /**
     * 0 center, 1 left top, 2 left bottom, 3 right top, 4 right bottom, 5 center top,
     * 6 center bottom.
     */
    public int position;
    /**
     * 0 left, 1 center, 2 right.
     */
    public int textAlign;
    /**
     * 0-255.
     */
    public int textAlpha;

    /**
     * Keys missing from the JSON, or JSON that does not parse, keep the defaults: white text of
     * medium size at the right bottom, without background.
     */
    public ScreenshotTextSettings(String json) {
        JSONObject object;
        try {
            object = new JSONObject(json);
        } catch (Exception e) {
            object = new JSONObject();
        }
        text = object.has("text") ? object.optString("text") : null;
        isBackgroundColor = object.optBoolean("isBackgroundColor", false);
        backgroundColor = object.optInt("backgroundColor", 0xFF000000);
        backgroundAlpha = object.optInt("backgroundAlpha", 128);
        textColor = object.optInt("textColor", 0xFFFFFFFF);
        textSize = object.optInt("textSize", 24);
        position = object.optInt("position", 4);
        textAlign = object.optInt("textAlign", 0);
        textAlpha = object.optInt("textAlpha", 0xFF);
    }

    /**
     * Never null: an unset text reads as "".
     */
    public String getText() {
        return text != null ? text : "";
    }
}
