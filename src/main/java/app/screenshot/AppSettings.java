/*
 * Keeps the app's persistent settings as static preference objects, each bound to a stored key
 * with a default value, and adds the helpers that read, combine and write them. Static
 * initializers run in textual order, so the first static block can read only the fields declared
 * above it, and each field wrapped in withBackup has autoRestore set before any caller sees it.
 * The drawing settings and the folder list are stored as JSON strings and converted on load and
 * save. getShotPath resolves where a capture is saved: it tries several storage roots in a fixed
 * order, always appends the configured directory name, and can refuse to save when free space is
 * low.
 */
package app.screenshot;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.debug.LegacyLogger;
import app.permission.PermissionUtils;
import app.setting.BooleanPreference;
import app.setting.CaptureCounter;
import app.setting.StringSetting;
import app.capture.VideoBitrate;
import app.error.ScreenshotException;
import app.util2.AppUtils;

import com.draroza.screenshottouch.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and is not instantiated by the code here.
 */
public abstract class AppSettings {

    /**
     * Fields passed through withBackup get autoRestore set to true; fields created directly, like
     * this one, keep whatever value the constructor gives that flag.
     */
    public static final BooleanPreference overlayPaused = new BooleanPreference("overlayPaused", false);

    /**
     * A DateFormat pattern used by buildFileName, which puts a quoted prefix in front of it when
     * filenamePrefix is not empty.
     */
    public static final StringSetting filenameFormat = new StringSetting("filename_format", "yyyy-MM-dd_HHmmss");
    public static final BooleanPreference vibrateWhenCapture = withBackup(new BooleanPreference("vibrate_when_capture", true));

    /**
     * The empty default makes getCustomSavePath throw, so until a path is stored getShotPath moves
     * on to its fallback locations.
     */
    public static final StringSetting savePath = withBackup(new StringSetting("save_path", ""));
    /**
     * Every getSavePath* method appends this name as a subfolder of its storage root, and
     * getDirectoryList and saveDirectoryList always keep it in the folder list.
     */
    public static final StringSetting directoryName = withBackup(new StringSetting("directory_name", "Screenshot"));
    public static final StringSetting filenamePrefix = withBackup(new StringSetting("filename_prefix", "Screenshot"));

    /**
     * Integer-valued settings use CaptureCounter, whose getValue() is compared with ints
     * throughout this class.
     */
    public static final CaptureCounter iconSizeType = withBackup(new CaptureCounter("icon_size_type", 0));
    public static final CaptureCounter iconAlpha = withBackup(new CaptureCounter("icon_alpha", 50));
    public static final CaptureCounter iconPositionX = new CaptureCounter("icon_position_x", 0);
    public static final CaptureCounter iconPositionY = new CaptureCounter("icon_position_y", 100);
    public static final BooleanPreference showOverlayIcon = withBackup(new BooleanPreference("show_overlay_icon", true));
    public static final BooleanPreference lockOverlayIcon = withBackup(new BooleanPreference("lockOverlayIcon", false));
    public static final BooleanPreference captureByShaking = withBackup(new BooleanPreference("capture_by_shaking", false));
    /**
     * The codes are 0 PNG, 1 JPEG, 2 WEBP and 3 HEIF, as getImageFormatName maps them; the default
     * 1 means JPEG. Read it through getImageFileType, which replaces 3 with 1 below API 28.
     */
    public static final CaptureCounter imageFileType = withBackup(new CaptureCounter("image_file_type", 1));
    public static final CaptureCounter jpegFileQuality = withBackup(new CaptureCounter("jpeg_file_quality", 100));
    public static final CaptureCounter actionAfterCapture = withBackup(new CaptureCounter("action_after_capture", 1));
    public static final BooleanPreference userStartedService = new BooleanPreference("userStartedService", false);
    public static final CaptureCounter delayBeforeCapture = withBackup(new CaptureCounter("delayBeforeCapture", 0));
    public static final CaptureCounter notificationIndex = new CaptureCounter("notificationIndex", 0);

    public static final BooleanPreference enableRecordingScreen = withBackup(new BooleanPreference("enableRecordingScreen", true));
    public static final CaptureCounter recordingResolutionWidth = withBackup(new CaptureCounter("recordingResolutionWidth", 720));
    public static final CaptureCounter recordingFrameRate = withBackup(new CaptureCounter("recordingFrameRate", 30));
    /**
     * The default is taken from the bytes field of the VideoBitrate constant.
     */
    public static final CaptureCounter recordingBitRate = withBackup(new CaptureCounter("recordingBitRate", VideoBitrate.BITRATE_3_0MB.bytes));
    public static final BooleanPreference recordingAudio = withBackup(new BooleanPreference("recordingAudio", false));

    public static final CaptureCounter recordingBackCompatStateV2 = new CaptureCounter("recordingBackCompatStateV2", 0);
    public static final BooleanPreference recordingStopViewClicked = withBackup(new BooleanPreference("recordingStopViewClicked", false));

    public static final StringSetting drawingSettings = withBackup(new StringSetting("drawingSettings", ""));

    public static final BooleanPreference showNotificationScreenshot = withBackup(new BooleanPreference("showNotificationScreenshot", true));
    public static final BooleanPreference activateStartUp = withBackup(new BooleanPreference("activateStartUp", true));

    /**
     * The first static block checks this value for 0 when it decides the initial value of
     * minimizeSettings.
     */
    public static final CaptureCounter updateNoticeVersion = withBackup(new CaptureCounter("updateNoticeVersion", 0));

    public static final BooleanPreference colorTooltipShown = withBackup(new BooleanPreference("colorTooltipShown", false));
    public static final BooleanPreference undoTooltipShown = withBackup(new BooleanPreference("undoTooltipShown", false));
    public static final BooleanPreference saveTooltipShown = withBackup(new BooleanPreference("saveTooltipShown", false));
    public static final BooleanPreference fillTypeTooltipShown = withBackup(new BooleanPreference("fillTypeTooltipShown", false));
    public static final CaptureCounter excludeStatusNaviBar = withBackup(new CaptureCounter("excludeStatusNaviBar", 0));

    /**
     * Still read by the first static block, where a false value decides the initial
     * controlNotificationType.
     */
    @Deprecated
    public static final BooleanPreference showServiceNotification = new BooleanPreference("showServiceNotification", true);

    public static final BooleanPreference showGalleryInViewer = withBackup(new BooleanPreference("showGalleryInViewer", true));
    public static final StringSetting cropRatioValue = withBackup(new StringSetting("cropRatioValue", "free"));

    public static final CaptureCounter canvasMaxBitmapWidth = new CaptureCounter("canvasMaxBitmapWidth", 2048);
    public static final CaptureCounter canvasMaxBitmapHeight = new CaptureCounter("canvasMaxBitmapHeight", 2048);

    public static final BooleanPreference enableWaterMark = withBackup(new BooleanPreference("enableWaterMark", false));
    /**
     * The default is the text of an empty JSON object, so it can be parsed as JSON before anything
     * is stored.
     */
    public static final StringSetting waterMarkSettings = withBackup(new StringSetting("waterMarkSettings", "{}"));

    public static final BooleanPreference hideStatusBarIcon = withBackup(new BooleanPreference("hideStatusBarIcon", false));
    public static final BooleanPreference minimizeSettings = new BooleanPreference("minimizeSettings", false);

    public static final CaptureCounter shakingSensitivity = withBackup(new CaptureCounter("shakingSensitivity", 11));

    public static final CaptureCounter screenCaptureCount = new CaptureCounter("screenCaptureCount", 0);
    public static final CaptureCounter videoRecordingCount = new CaptureCounter("videoRecordingCount", 0);
    public static final BooleanPreference appRatingDialogShown = new BooleanPreference("appRatingDialogShown", false);
    public static final BooleanPreference removeAdsDialogShown = new BooleanPreference("removeAdsDialogShown", false);

    public static final CaptureCounter slideshowDelay = withBackup(new CaptureCounter("slideshowDelay", 1000));
    public static final CaptureCounter toastDurationMillis = withBackup(new CaptureCounter("toastDurationMillis", 1000));

    /**
     * Holds 0, 1 or 2: isControlNotificationIcon tests for 1, and getControlNotificationType turns
     * 2 into 0 from API 26 on.
     */
    public static final CaptureCounter controlNotificationType = withBackup(new CaptureCounter("controlNotificationType", 0));

    // Initial values for settings that have not been stored yet
    static {
        // Any exception thrown while reading or writing these preferences is swallowed, so loading
        // the class never fails because of this block.
        try {
            // minimizeSettings is set to true only when it has never been stored and
            // updateNoticeVersion still holds 0; a stored value is never overwritten.
            if (updateNoticeVersion.getValue() == 0 && !minimizeSettings.exists()) {
                minimizeSettings.setValue(true);
            }
            // The type is seeded only when the deprecated flag is false and no type is stored yet:
            // 0 from API 26 on, 2 before that.
            if (!showServiceNotification.getValue() && !controlNotificationType.exists()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    controlNotificationType.setValue(0);
                } else {
                    controlNotificationType.setValue(2);
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * The stored text is a JSON object that holds the folder array under directoryListKey, which
     * is the same string as this preference's key.
     */
    public static StringSetting directoryList = new StringSetting("directoryList", "{}");
    public static String directoryListKey = "directoryList";
    public static BooleanPreference showOverlayFolder = withBackup(new BooleanPreference("showOverlayFolder", false));

    public static StringSetting directoryNameForRestore = new StringSetting("directoryNameForRestore", "");
    public static BooleanPreference showFolderIcon = withBackup(new BooleanPreference("showFolderIcon", true));

    public static CaptureCounter guideForBeginnerFlag = withBackup(new CaptureCounter("guideForBeginnerFlag", 0));

    public static CaptureCounter imageResizeType = withBackup(new CaptureCounter("imageResizeType", 0));
    public static BooleanPreference imagePngHasAlpha = withBackup(new BooleanPreference("imagePngHasAlpha", false));
    public static BooleanPreference hideImageAndroidGallery = withBackup(new BooleanPreference("hideImageAndroidGallery", false));

    public static StringSetting lastZipFilename = withBackup(new StringSetting("lastZipFilename", "screenshot"));

    public static BooleanPreference photoviewerMultipleTooltipShown = withBackup(new BooleanPreference("photoviewerMultipleTooltipShown", false));
    public static BooleanPreference photoviewerExpandTooltipShown = withBackup(new BooleanPreference("photoviewerExpandTooltipShown", false));

    public static BooleanPreference showGalleryButton = withBackup(new BooleanPreference("showGalleryButton", false));
    public static BooleanPreference showFolderButton = withBackup(new BooleanPreference("showFolderButton", true));
    public static BooleanPreference showButtonText = withBackup(new BooleanPreference("showButtonText", true));
    public static BooleanPreference showPhotoviewerBelowOverlay = withBackup(new BooleanPreference("showPhotoviewerBelowOverlay", true));

    public static StringSetting avcVideoCodecName = new StringSetting("avcVideoCodecName", "");
    public static CaptureCounter videoCodecSettingFlag = new CaptureCounter("videoCodecSettingFlag", -1);
    public static final BooleanPreference stopVideoRecordingByShaking = withBackup(new BooleanPreference("stopVideoRecordingByShaking", false));
    public static final BooleanPreference stopVideoRecordingByHiddenOverlay = withBackup(new BooleanPreference("stopVideoRecordingByHiddenOverlay", true));

    static {
        withBackup(new BooleanPreference("captureSecuredByAssist", true));
    }

    public static final BooleanPreference recordingByOsDefaultRecorder = withBackup(new BooleanPreference("recordingByOsDefaultRecorder", false));
    public static final BooleanPreference recordingByLongClick = withBackup(new BooleanPreference("recordingByLongClick", true));
    public static final CaptureCounter recordingSettingsRedDotVersion = withBackup(new CaptureCounter("recordingSettingsRedDotVersion", 0));
    public static final BooleanPreference showConfirmWhenHardwareShortcut = withBackup(new BooleanPreference("showConfirmWhenHardwareShortcut", true));
    public static final BooleanPreference blockCapturingWhenStorageLow = withBackup(new BooleanPreference("blockCapturingWhenStorageLow", true));
    /**
     * getShotPath compares this threshold with the free space reported in megabytes, so the
     * default blocks saving below 150 MB.
     */
    public static final CaptureCounter blockCapturingStorageSize = withBackup(new CaptureCounter("blockCapturingStorageSize", 150));
    public static final BooleanPreference warningWhenStorageLow = withBackup(new BooleanPreference("warningWhenStorageLow", true));
    public static final CaptureCounter warningStorageSize = withBackup(new CaptureCounter("warningStorageSize", 300));

    /**
     * Sets autoRestore and returns the same instance, so a field initializer can be wrapped
     * inline; there is one overload for each of the three preference types.
     */
    private static BooleanPreference withBackup(BooleanPreference preference) {
        preference.autoRestore = true;
        return preference;
    }

    private static CaptureCounter withBackup(CaptureCounter preference) {
        preference.autoRestore = true;
        return preference;
    }

    private static StringSetting withBackup(StringSetting preference) {
        preference.autoRestore = true;
        return preference;
    }

    /**
     * A mutable holder for the drawing tool state. loadDrawingSettings and saveDrawingSettings
     * move it to and from the drawingSettings preference as JSON.
     */
    public static class DrawingSettings {
        public int left = 0;
        /**
         * The default top offset is 40 dp converted to pixels at the moment the object is built.
         */
        public int top = AppUtils.dpToPxDefault(40f);
        public int color = Color.RED;
        public int thickness = 10;
        public int opacity = 102;
        public String text;
        public int textSize = 70;
        public boolean isDrawingMode = true;
        public int drawingMethod = 0;
        public boolean isLineArrow;
        public boolean isCircleEllipse;
        public boolean isRectRound;

        public int baseColor = Color.WHITE;
        public int textColor = Color.RED;
        public boolean fillType;
        public int textOpacity = 255;

        public boolean autoIncrement = true;

        public int blurRadius = 20;

        /**
         * The first group of keys is read without a fallback, so a missing key yields 0, false or
         * an empty string instead of the field default: a JSON without "thickness" gives thickness
         * 0, not 10. isDrawingMode falls back to true, and the keys from baseColor on fall back to
         * the object's current values. A null text is not written by org.json's put, so it comes
         * back as an empty string.
         */
        public static void readFromJson(DrawingSettings obj, JSONObject json) {
            obj.left = json.optInt("left");
            obj.top = json.optInt("top");
            obj.color = json.optInt("color");
            obj.thickness = json.optInt("thickness");
            obj.opacity = json.optInt("opacity");
            obj.text = json.optString("text");
            obj.textSize = json.optInt("textSize");
            obj.isDrawingMode = json.optBoolean("isDrawingMode", true);
            obj.drawingMethod = json.optInt("drawingMethod");
            obj.isLineArrow = json.optBoolean("isLineArrow");
            obj.isCircleEllipse = json.optBoolean("isCircleEllipse");
            obj.isRectRound = json.optBoolean("isRectRound");
            obj.baseColor = json.optInt("baseColor", obj.baseColor);
            obj.textColor = json.optInt("textColor", obj.textColor);
            obj.fillType = json.optBoolean("fillType");
            obj.textOpacity = json.optInt("textOpacity", obj.textOpacity);
            obj.autoIncrement = json.optBoolean("autoIncrement", obj.autoIncrement);
            obj.blurRadius = json.optInt("blurRadius", obj.blurRadius);
        }

        public static void writeToJson(DrawingSettings obj, JSONObject json) {
            // A null object is rejected before any key is written. An exception from a put is
            // swallowed, which leaves only the keys written before it.
            if (obj == null) throw new NullPointerException("DrawingSettings");
            try {
                json.put("left", obj.left);
                json.put("top", obj.top);
                json.put("color", obj.color);
                json.put("thickness", obj.thickness);
                json.put("opacity", obj.opacity);
                json.put("text", obj.text);
                json.put("textSize", obj.textSize);
                json.put("isDrawingMode", obj.isDrawingMode);
                json.put("drawingMethod", obj.drawingMethod);
                json.put("isLineArrow", obj.isLineArrow);
                json.put("isCircleEllipse", obj.isCircleEllipse);
                json.put("isRectRound", obj.isRectRound);

                json.put("baseColor", obj.baseColor);
                json.put("textColor", obj.textColor);
                json.put("fillType", obj.fillType);
                json.put("textOpacity", obj.textOpacity);
                json.put("autoIncrement", obj.autoIncrement);
                json.put("blurRadius", obj.blurRadius);
            } catch (Exception ignore) {
            }
        }
    }

    // Utils

    public static DrawingSettings loadDrawingSettings() {
        // Begins from the field defaults. An empty stored string, or text that JSONObject cannot
        // parse, returns those defaults unchanged, because parsing fails before readFromJson is
        // called.
        DrawingSettings obj = new DrawingSettings();
        String json = drawingSettings.getValue();
        if (!TextUtils.isEmpty(json)) {
            try {
                DrawingSettings.readFromJson(obj, new JSONObject(json));
            } catch (Exception ignore) {
            }
        }
        return obj;
    }

    public static void saveDrawingSettings(DrawingSettings settings) {
        // A null settings object makes writeToJson throw; the catch below swallows it, so nothing
        // is stored.
        try {
            final JSONObject o = new JSONObject();
            DrawingSettings.writeToJson(settings, o);
            drawingSettings.setValue(o.toString());
        } catch (Exception ignore) {
        }
    }

    public static void setDirectoryNameAndNotify(String folderName) {
        directoryName.setValue(folderName);
        // The broadcast goes through LocalBroadcastManager, so only receivers registered in this
        // process see the update, and only after the new name has been stored.
        LocalBroadcastManager.getInstance(AppUtils.getApplication())
                .sendBroadcast(new Intent("ACTION_NOTIFICATION_UPDATE"));
    }

    public static String getDirectoryName() {
        return directoryName.getValue();
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static File getSavePathExternalAppData(String filename, boolean forceCreateFile) throws IOException {
        // getExternalFilesDir returns null when shared storage is not available, and that case is
        // turned into an exception here.
        final File externalAppDataDir = AppUtils.getApplication().getExternalFilesDir(null);
        if (externalAppDataDir == null) {
            throw new AppException("getSavePathExternalAppData#1 getExternalFilesDir() return null");
        }
        // A path that exists but is not a directory is deleted before mkdirs. Success is judged by
        // isDirectory() afterwards rather than by the return values, which is why those results
        // are ignored.
        if (!externalAppDataDir.isDirectory()) {
            externalAppDataDir.delete();
            externalAppDataDir.mkdirs();
            if (!externalAppDataDir.isDirectory()) {
                throw new AppException("getSavePathExternalAppData#2 Failed create save dir");
            }
        }
        final File dir = new File(externalAppDataDir, getDirectoryName());
        if (!dir.isDirectory()) {
            dir.delete();
            dir.mkdirs();
            if (!dir.isDirectory()) {
                throw new AppException("getSavePathExternalAppData#3 Failed create shot dir");
            }
        }
        // An empty or null filename asks for the folder itself.
        if (TextUtils.isEmpty(filename)) {
            return dir;
        }
        File file = new File(dir, filename);
        // When the file already exists, createNewFile returns false but exists() is true, so no
        // exception is thrown whether or not forceCreateFile is set, and the existing file is
        // returned.
        if (forceCreateFile || !file.exists()) {
            if (!file.createNewFile() && !file.exists()) {
                throw new AppException("getSavePathExternalAppData#4 createNewFile() failed");
            }
        }
        return file;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static File getSavePathPictures(String filename, boolean forceCreateFile) throws IOException {
        // Storage permission is checked first so the fallback chain in getShotPath moves on
        // instead of failing deeper.
        if (!PermissionUtils.hasStoragePermissions())
            throw new AppException("getSavePathPictures#1 checkPermissionExternalStorage() failed");
        // The shared Pictures directory; the directory name setting makes the subfolder inside it.
        final File picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!picDir.isDirectory()) {
            picDir.delete();
            picDir.mkdirs();
            if (!picDir.isDirectory()) {
                throw new AppException("getSavePathPictures#2 Failed create save dir");
            }
        }
        final File dir = new File(picDir, getDirectoryName());
        if (!dir.isDirectory()) {
            dir.delete();
            dir.mkdirs();
            if (!dir.isDirectory()) {
                throw new AppException("getSavePathPictures#3 Failed create shot dir");
            }
        }
        if (TextUtils.isEmpty(filename)) {
            return dir;
        }
        File file = new File(dir, filename);
        if (forceCreateFile || !file.exists()) {
            if (!file.createNewFile() && !file.exists()) {
                throw new AppException("getSavePathPictures#4 createNewFile() failed");
            }
        }
        return file;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static File getSavePathScreenshotTouch(String filename, boolean forceCreateFile) throws IOException {
        if (!PermissionUtils.hasStoragePermissions())
            throw new AppException("getSavePathScreenshotTouch#1 checkPermissionExternalStorage() failed");
        // A folder with a fixed name directly under the external storage root, used by getShotPath
        // as its first fallback.
        final File picDir = new File(Environment.getExternalStorageDirectory(), "ScreenshotTouch");
        if (!picDir.isDirectory()) {
            picDir.delete();
            picDir.mkdirs();
            if (!picDir.isDirectory()) {
                throw new AppException("getSavePathScreenshotTouch#2 Failed create save dir");
            }
        }
        final File dir = new File(picDir, getDirectoryName());
        if (!dir.isDirectory()) {
            dir.delete();
            dir.mkdirs();
            if (!dir.isDirectory()) {
                throw new AppException("getSavePathScreenshotTouch#3 Failed create shot dir");
            }
        }
        if (TextUtils.isEmpty(filename)) {
            return dir;
        }
        File file = new File(dir, filename);
        if (forceCreateFile || !file.exists()) {
            if (!file.createNewFile() && !file.exists()) {
                throw new AppException("getSavePathScreenshotTouch#4 createNewFile() failed");
            }
        }
        return file;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static File getSavePathInternalFiles(String filename, boolean forceCreateFile) throws IOException {
        // The app's private files directory needs no storage permission, which is why this method
        // has no permission check and is the last fallback in getShotPath.
        final File picDir = AppUtils.getApplication().getFilesDir();
        if (!picDir.isDirectory()) {
            picDir.delete();
            picDir.mkdirs();
            if (!picDir.isDirectory()) {
                throw new AppException("getSavePathInternalFiles#1 Failed create save dir");
            }
        }
        final File dir = new File(picDir, getDirectoryName());
        if (!dir.isDirectory()) {
            dir.delete();
            dir.mkdirs();
            if (!dir.isDirectory()) {
                throw new AppException("getSavePathInternalFiles#2 Failed create shot dir");
            }
        }
        if (TextUtils.isEmpty(filename)) {
            return dir;
        }
        File file = new File(dir, filename);
        if (forceCreateFile || !file.exists()) {
            if (!file.createNewFile() && !file.exists()) {
                throw new AppException("getSavePathInternalFiles#4 createNewFile() failed");
            }
        }
        return file;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static File getCustomSavePath(String filename, boolean forceCreateFile) throws IOException {
        if (!PermissionUtils.hasStoragePermissions())
            throw new AppException("getCustomSavePath#1 checkPermissionExternalStorage() failed");
        // An empty savePath counts as a failure, which sends getShotPath to its fallbacks.
        final String externalPublicDir = savePath.getValue();
        if (TextUtils.isEmpty(externalPublicDir)) {
            throw new AppException("getCustomSavePath#2 savePath is empty");
        }
        // The stored path is used as given, with the directory name appended as a subfolder below
        // it.
        final File customSaveDir = new File(externalPublicDir);

        if (!customSaveDir.isDirectory()) {
            customSaveDir.delete();
            customSaveDir.mkdirs();
            if (!customSaveDir.isDirectory()) {
                throw new AppException("getCustomSavePath#3 Failed create customSaveDir");
            }
        }
        final File dir = new File(customSaveDir, getDirectoryName());
        if (!dir.isDirectory()) {
            dir.delete();
            dir.mkdirs();
            if (!dir.isDirectory()) {
                throw new AppException("getCustomSavePath#3 Failed create shot dir");
            }
        }
        if (TextUtils.isEmpty(filename)) {
            return dir;
        }
        File file = new File(dir, filename);
        if (forceCreateFile || !file.exists()) {
            if (!file.createNewFile() && !file.exists()) {
                throw new AppException("getCustomSavePath#4 createNewFile() failed");
            }
        }
        return file;
    }

    /**
     * Tries the custom path when external storage is mounted, otherwise the internal files folder.
     * Any failure then starts a chain: the fixed-name root folder, Pictures, external app data,
     * and finally internal files, so internal files may be tried twice. Every failure message is
     * collected, and if all attempts fail they are thrown together.
     */
    public static File getShotPath(String filename, boolean forceCreateFile) {
        // Collects the failure of each attempt, labelled catch0 to catch4, so the final exception
        // shows why every location failed.
        final StringBuilder reason = new StringBuilder("getShotPath()\n\n");

        File dir = null;
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                dir = getCustomSavePath(filename, forceCreateFile);
            } else {
                dir = getSavePathInternalFiles(filename, forceCreateFile);
            }
        } catch (Exception e) {
            // Called outside the inner try, so a full disk ends the whole method at once and no
            // fallback is tried.
            checkStorageFull(e);
            // Fall back through the other save locations, collecting each failure
            try {
                reason.append("catch0:").append(e.toString()).append("\n\n");
                dir = getSavePathScreenshotTouch(filename, forceCreateFile);
            } catch (Exception e2) {
                // Only the first two failures are checked for a full disk; failures from Pictures
                // onward simply move on to the next location.
                checkStorageFull(e2);
                reason.append("catch1:").append(e2.toString()).append("\n\n");
                try {
                    dir = getSavePathPictures(filename, forceCreateFile);
                } catch (Exception e3) {
                    reason.append("catch2:").append(e3.toString()).append("\n\n");
                    try {
                        dir = getSavePathExternalAppData(filename, forceCreateFile);
                    } catch (Exception e4) {
                        reason.append("catch3:").append(e4.toString()).append("\n\n");
                        try {
                            dir = getSavePathInternalFiles(filename, forceCreateFile);
                        } catch (Exception e5) {
                            reason.append("catch4:").append(e5.toString());
                        }
                    }
                }
            }
        }
        // dir is still null only when every attempt in the chain failed.
        if (dir == null) {
            throw new AppException(reason.toString());
        }

        if (blockCapturingWhenStorageLow.getValue()) {
            long freeStorageMb = AppUtils.getFreeStorageMb(dir);
            // Blocking needs a positive reading below the threshold: with 120 MB free and the
            // default 150 the save is refused, while a reading of 0 or less never blocks.
            if (freeStorageMb > 0 && freeStorageMb < blockCapturingStorageSize.getValue()) {
                String msg = AppUtils.getApplication().getString(R.string.app_name)
                        + "\n\n"
                        + AppUtils.getApplication().getString(R.string.block_capturing_when_low_storage_confirm, freeStorageMb);
                // The message is the app name followed by the confirmation text, with the free
                // megabytes filled in.
                throw new ScreenshotException(msg);
            }
        }

        return dir;
    }

    /**
     * Returns the stored folder names in order, without null or empty entries, and with the
     * current directory name inserted at index 0 if no entry matches it ignoring case. Stored
     * ["Work"] with current "Screenshot" gives ["Screenshot", "Work"]. Duplicates are kept. If the
     * stored text cannot be parsed, the error is logged and an empty list is returned.
     */
    public static ArrayList<String> getDirectoryList() {
        final ArrayList<String> list = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(directoryList.getValue());
            // optJSONArray yields null when the key is missing or does not hold an array, and the
            // list is then only the current name.
            JSONArray array = root.optJSONArray(directoryListKey);
            boolean found = false;
            final String currentName = getDirectoryName();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    String folder = array.getString(i);
                    if (folder != null && !folder.isEmpty()) {
                        list.add(folder);
                        if (!found && currentName.equalsIgnoreCase(folder)) found = true;
                    }
                }
            }
            if (!found) list.add(0, currentName);
        } catch (JSONException e) {
            LegacyLogger.logException(e);
        }
        return list;
    }

    /**
     * Applies the same rules as getDirectoryList before storing: empty entries are dropped and a
     * missing current name goes first, so the two methods agree on what the list holds. The list
     * must not be null, since only JSONException is caught here.
     */
    public static void saveDirectoryList(ArrayList<String> list) {
        try {
            JSONObject root = new JSONObject();
            JSONArray array = new JSONArray();

            boolean found = false;
            final String currentName = getDirectoryName();
            for (int i = 0; i < list.size(); i++) {
                String folder = list.get(i);
                if (folder != null && !folder.isEmpty()) {
                    array.put(folder);
                    if (!found && currentName.equalsIgnoreCase(folder)) found = true;
                }
            }
            if (!found) {
                // put(0, …) would replace the first folder: the current name goes before them.
                JSONArray withCurrent = new JSONArray().put(currentName);
                // Copies the filtered folders after the current name, keeping their order.
                for (int i = 0; i < array.length(); i++) {
                    withCurrent.put(array.get(i));
                }
                array = withCurrent;
            }

            root.put(directoryListKey, array);
            // Replaces the whole stored list with the rebuilt JSON object.
            directoryList.setValue(root.toString());
        } catch (JSONException e) {
            LegacyLogger.logException(e);
        }
    }

    /**
     * Bitmap.CompressFormat has no HEIF constant, so code 3, like 1 and any unknown value, gives
     * JPEG.
     */
    public static Bitmap.CompressFormat getCompressFormat(int imageFileType) {
        switch (imageFileType) {
            case 0:
                return Bitmap.CompressFormat.PNG;
            case 1:
            case 3: // HEIF - no enum
            default:
                return Bitmap.CompressFormat.JPEG;
            case 2:
                return Bitmap.CompressFormat.WEBP;
        }
    }

    /**
     * The error is matched by message text, either the errno name or its usual wording.
     * WrappedException is thrown from a method with no throws clause, so it escapes the catch
     * blocks in getShotPath.
     */
    public static void checkStorageFull(Exception e) {
        // Only IOException is checked, and its message must contain one of the two texts; any
        // other exception returns normally so the caller's fallback goes on.
        if (e instanceof IOException) {
            String msg = e.getMessage();
            if (msg != null && (msg.contains("ENOSPC")
                    || msg.contains("No space left on device"))) {
                throw new WrappedException(e);
            }
        }
    }

    /**
     * Unknown codes are named "JPEG", matching the default branch of getCompressFormat, while 3 is
     * named "HEIF" even though getCompressFormat compresses it as JPEG.
     */
    public static String getImageFormatName(int imageFileType) {
        switch (imageFileType) {
            case 0:
                return "PNG";
            case 1:
            default:
                return "JPEG";
            case 2:
                return "WEBP";
            case 3:
                return "HEIF";
        }
    }

    public static int getImageFileType() {
        int imageFileTypeValue = imageFileType.getValue();
        // A stored HEIF choice on a device below API 28 is reported as JPEG; the stored value is
        // not changed.
        if (imageFileTypeValue == 3 && Build.VERSION.SDK_INT < 28) {
            imageFileTypeValue = 1;
        }
        return imageFileTypeValue;
    }

    public static int getOverlayStatusBarMode() {
        // PRIORITY_MIN is chosen only when the icon should be hidden and the device runs API 26 or
        // lower; every other case gets PRIORITY_MAX.
        if (hideStatusBarIcon.getValue() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            return NotificationCompat.PRIORITY_MIN;
        }
        return NotificationCompat.PRIORITY_MAX;
    }

    public static int getControlNotificationType() {
        int type = controlNotificationType.getValue();
        // Type 2 is replaced by 0 from API 26 on, the same value the first static block seeds on
        // those versions; the stored setting keeps 2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && type == 2) {
            type = 0;
        }
        return type;
    }

    public static final boolean isControlNotificationIcon() {
        // Uses the adjusted type, so a stored 2 on API 26 and later counts as 0.
        return getControlNotificationType() == 1;
    }

    public static File createShotFile(int targetFormat) {
        // The extension uses the same codes as getImageFormatName, with every other code giving
        // ".jpg". forceCreateFile is true, so the file exists on disk when getShotPath returns
        // without throwing.
        return getShotPath(buildFileName()
                + ((targetFormat == 0) ? ".png"
                : (targetFormat == 2) ? ".webp"
                : (targetFormat == 3) ? ".heif" : ".jpg"), true);
    }

    /**
     * With prefix "Screenshot" the pattern becomes 'Screenshot_'yyyy-MM-dd_HHmmss; the single
     * quotes make DateFormat copy the prefix as literal text. A null, empty or blank prefix uses
     * filenameFormat alone.
     */
    public static String buildFileName() {
        String prefix = filenamePrefix.getValue();
        if (prefix != null) prefix = prefix.trim();
        String filePattern = TextUtils.isEmpty(prefix) ? filenameFormat.getValue() : ("'" + prefix + "_'" + filenameFormat.getValue());
        final Date now = new Date();
        CharSequence dateTime = null;
        try {
            // If formatting with the prefix throws, the name is built from filenameFormat alone.
            // An exception from that second call is not caught and reaches the caller.
            dateTime = DateFormat.format(filePattern, now);
        } catch (Exception ignore) {
            dateTime = DateFormat.format(filenameFormat.getValue(), now);
        }
        return dateTime.toString();
    }
}
