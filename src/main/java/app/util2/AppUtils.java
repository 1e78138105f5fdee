/*
 * Static helpers used across the app: a cached Application lookup that most other methods go
 * through, screen and system-bar measurements, toasts, version-upgrade dialogs, storage checks,
 * shortcut pinning, bitmap saving and watermarking, HTTP helpers, purchase signature checks and an
 * XML-to-Animator inflater. The animator code is the most involved part. createAnimatorFromXml
 * walks the parser, hands each animator tag to parseValueAnimator and parses propertyValuesHolder
 * tags into keyframes itself. Both paths fall back to createPropertyValuesHolder for plain from/to
 * values. The only shared state is the two static caches, application and buildDate, each filled
 * on its first successful use.
 */
package app.util2;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Icon;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Display;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.draroza.screenshottouch.R;

import app.base.BaseActivity;
import app.base.BaseApplication;
import app.billing.util.Base64Decoder;
import app.billing.util.Base64DecodeException;
import app.permission.PermissionUtils;
import app.screenshot.AppSettings;
import app.screenshot.CloseActivityDialogListener;
import app.screenshot.DismissPopupListener;
import app.screenshot.ScreenshotTextSettings;
import app.screenshot.ShowToastRunnable;
import app.setting.AppConfig;
import app.task.AppHandlers;
import app.ui.ToastTask;
import app.ui.dialog.Dialogs;
import app.update.FinishActivityListener;
import app.update.OpenMarketAndFinishListener;
import app.update.ResetTimeAndOpenMarketListener;
import app.update.ResetTimeListener;
import app.update.SaveTimeAndOpenMarketListener;
import app.update.SaveTimeListener;

import androidx.core.content.res.TypedArrayUtils;
import androidx.core.graphics.PathParser;
import androidx.vectordrawable.graphics.drawable.ArgbEvaluator;
import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.reflect.KClass;
import lib.codec.CodecFinder;
import lib.vector.drawable.AnimatorStyleables;
import lib.vector.drawable.PathNodesEvaluator;
import me.drakeet.support.toast.ToastCompat;
import okhttp3.HttpUrl;
import okio.ByteString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppUtils {

    /**
     * Cached Application, filled lazily by getApplication or getOrInitApplication and then
     * returned on every later call without being checked again.
     */
    public static Application application;
    /**
     * Cached formatted build time from getBuildDate; it stays null until a read of the package
     * archive succeeds, so a failed read is tried again on the next call.
     */
    public static String buildDate;

    /**
     * True for null as well as for a zero-length string; whitespace-only text such as " " counts
     * as non-empty.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * getApplication().
     * BaseApplication 인스턴스를 반환한다. 없으면 예외를 던진다.
     *
     * @return Application
     */
    public static Application getApplication() {
        // Once the field is set it wins, even if BaseApplication.instance changes later.
        if (application != null) {
            return application;
        } else {
            // The instance is copied into the cache before the null check, so a null here leaves
            // the cache null and the next call looks again.
            application = BaseApplication.instance;

            if (application == null)
                throw new RuntimeException("getApplication() is null");

            return application;
        }
    }

    /**
     * Lookup order is the cached field, then BaseApplication.instance, then the given context's
     * application context. Only the last step needs a non-null context; a null context with
     * nothing else available throws.
     */
    public static Application getOrInitApplication(final Context context) {
        if (application != null) {
            return application;
        } else if (BaseApplication.instance != null) {
            application = BaseApplication.instance;
            return application;
        } else if (context != null) {
            // The cast relies on getApplicationContext returning the process's Application object.
            application = (Application) context.getApplicationContext();

            if (application == null)
                throw new RuntimeException("getApplicationContext() is null");

            return application;
        } else {
            throw new RuntimeException("getApplication() is null");
        }
    }

    /**
     * getScreenWidth().
     * 스크린의 가로길이 (pixel) 획득
     *
     * @param context Context
     * @return int width pixel
     */
    public static int getScreenWidth(final Context context) {
        // Resource display metrics are tried first; a width of 0 or less falls through to the
        // WindowManager's default display.
        final int widthPixels = context.getResources().getDisplayMetrics().widthPixels;

        if (widthPixels > 0)
            return widthPixels;

        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * getScreenWidth().
     * 스크린의 가로길이 (pixel) 획득
     *
     * @return int width pixel
     */
    @Deprecated
    public static int getScreenWidth() {
        return getScreenWidth(getApplication());
    }

    /**
     * getScreenHeight().
     *
     * @return 스크린의 높이 (pixel)
     */
    @Deprecated
    public static int getScreenHeight() {
        // Same two-step lookup as getScreenWidth(Context), always against the application context.
        final Context context = getApplication();
        final int heightPixels = context.getResources().getDisplayMetrics().heightPixels;

        if (heightPixels > 0)
            return heightPixels;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    public static int getNavigationBarHeight(Context c) {
        // Looks up the platform's own dimen by name. The dimen can exist on devices that hide the
        // bar, which is why hasNavigationBar runs further checks.
        int id = c.getResources().getIdentifier("navigation_bar_height", "dimen", "android");

        if (id > 0)
            return c.getResources().getDimensionPixelSize(id);

        // 0 when the platform defines no such dimen.
        return 0;
    }

    @Deprecated
    public static int getStatusBarHeight() {
        Context c = getApplication();
        // Same lookup as getNavigationBarHeight, but for the status bar dimen and always against
        // the application context.
        int id = c.getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (id > 0)
            return c.getResources().getDimensionPixelSize(id);

        return 0;
    }

    public static int getVersionCode() {
        try {
            // Reads versionCode of the running app's own package; the checked lookup failure is
            // turned into an unchecked exception instead of a sentinel value.
            return getApplication().getPackageManager()
                    .getPackageInfo(getApplication().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("getVersionCode failed");
        }
    }

    public static boolean hasNavigationBar(final Context context) {
        // A zero or missing bar height rules the bar out before any other test.
        final int navigationBarHeight = getNavigationBarHeight(context);
        if (navigationBarHeight <= 0)
            return false;

        // Navigation Bar 가 있으면 config_showNavigationBar 옵션이 있는데, 이를 체크한다.
        int id = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        // The resource must both exist (id > 0) and read true; a missing resource counts as false
        // and moves on to the hardware key check.
        final boolean showNavigationBar = id > 0 && context.getResources().getBoolean(id);
        if (showNavigationBar) {
            return true;
        }

        // config_showNavigationBar 옵션이 적용되지 않는 기기를 위한 예외처리
        final boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        final boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
        // With neither a hardware back key nor a hardware home key, navigation has to be on
        // screen, so the bar is assumed present.
        if (!hasBackKey && !hasHomeKey) {
            return true;
        }

        // 실제 화면 크기와 표시 영역 크기가 다르면 Navigation Bar 영역이 있는 것으로 본다.
        boolean hasGap = false;
        // The size-gap test needs an Activity for its WindowManager; any other context ends with
        // false here.
        if (context instanceof Activity) {
            Activity act = (Activity) context;
            WindowManager windowManager = act.getWindowManager();
            Display d = windowManager.getDefaultDisplay();

            Point p = new Point();
            getRealScreenSize(act, p);
            int realWidth = p.x;
            int realHeight = p.y;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            d.getMetrics(displayMetrics);
            int virtualHeight = displayMetrics.heightPixels;
            int virtualWidth = displayMetrics.widthPixels;

            // Example: a real height of 2400 against a usable height of 2280 is a positive gap, so
            // the result is true; equal sizes in both directions give false.
            hasGap = (realWidth - virtualWidth) > 0
                    || (realHeight - virtualHeight) > 0;
        }

        return hasGap;
    }


    public static boolean canDrawOverlays() {
        // Before API 23 the overlay permission is granted at install time and has no runtime
        // check, so the method reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(getApplication());
        }

        return true;
    }

    // 마켓 앱에서 이 앱의 상세 페이지를 연다. 실패하면 false.
    public static boolean openMarket(Context context) {
        try {
            String uri = String.format("market://details?id=%s", getApplication().getPackageName());
            // Any failure to start the activity, such as no installed app handling the market:
            // scheme, is caught and reported as false.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * findAnyCharIndex().
     * s[idx, return value) 동안 anyChar 에 해당하는 char 를 찾으면 해당 인덱스 반환 못찾으면 length
     *
     * @param s       소스스트링
     * @param idx     시작 인덱스
     * @param anyChar " \t" 이런식... 지속적인 반복 체크가 아니다!
     * @return 해당 index
     */
    public static int findAnyCharIndex(String s, int idx, String anyChar) {
        // Stops at the first char of s that appears anywhere in anyChar. Example: s="ab c", idx 0
        // and anyChar " \t" return 2. An idx already at or past the end comes back unchanged.
        while (idx < s.length()) {
            if (anyChar.indexOf(s.charAt(idx)) != -1) break;
            idx++;
        }
        return idx;
    }

    public static int skipWhitespace(String s, int idx) {
        // Only space and tab are skipped, not newlines or other whitespace. Example: "  \tx" from
        // 0 returns 3; an all-blank tail returns s.length().
        while (idx < s.length()) {
            char c = s.charAt(idx);
            if (c != ' ' && c != '\t') {
                break;
            }
            ++idx;
        }
        return idx;
    }

    @SuppressLint("NewApi")
    public static boolean isFinishingOrDestroyed(final Activity activity) {
        // A missing activity is treated as gone, so callers skip UI work on it.
        if (activity == null)
            return true;

        try {
            // isDestroyed needs API 17. On older platforms the call throws NoSuchMethodError and
            // the catch below falls back.
            return activity.isFinishing() || activity.isDestroyed();
        } catch (NoSuchMethodError e) {
            // BaseActivity supplies its own answer; for any other activity only isFinishing is
            // left to check.
            if (activity instanceof BaseActivity)
                return ((BaseActivity) activity).isFinishingOrDestroyed();
            else
                return activity.isFinishing();
        }
    }

    /**
     * showToast().
     * 토스트 메시지를 출력한다. 메인 스레드가 아니면 핸들러로 넘긴다.
     *
     * @param msg        메시지
     * @param isLongtime 오래보여줄 것인가?
     * @param gravity    그라비티
     */
    public static void showToast(String msg, boolean isLongtime, int gravity) {
        // Toasts are shown on the main thread. Any other thread posts a ToastTask carrying the
        // same arguments and returns at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            AppHandlers.post(new ToastTask(msg, isLongtime, gravity));
        } else {
            ToastCompat toast = ToastCompat.makeText(getApplication(),
                    msg, isLongtime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);

            // NO_GRAVITY keeps the platform's default toast position; any other value places the
            // toast at that gravity with zero offsets.
            if (gravity != Gravity.NO_GRAVITY)
                toast.setGravity(gravity, 0, 0);

            toast.show();
        }
    }

    public static void showToastResource(int stringId) {
        // Resolves the string through the application resources and shows it as a short toast at
        // the default position.
        showToast(getApplication().getResources().getString(stringId), false, Gravity.NO_GRAVITY);
    }

    public static void vibrateOnCapture(final Context c) {
        // Without the VIBRATE permission the method returns quietly, even when the setting is on.
        if (!PermissionUtils.hasPermission(c, "android.permission.VIBRATE"))
            return;

        if (AppSettings.vibrateWhenCapture.getValue()) {
            Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);

            // The pattern is alternating off/on times in milliseconds: no wait, a 30 ms buzz, a 10
            // ms pause, then a 30 ms buzz.
            long[] pattern = {
                    0, // Start immediately
                    30, 10, 30
            };
            v.vibrate(pattern, -1); // '-1' 은 반복하지 않음을 뜻합니다
        }
    }

    public static String getBuildDate() {
        // Returns the cached value after the first successful read.
        if (isNotEmpty(buildDate))
            return buildDate;

        ZipFile zf = null;
        try {
            Context ctx = getApplication();

            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(
                    ctx.getPackageName(), 0);
            // sourceDir is the installed archive; the time stamp of its classes.dex entry is used
            // as the build time.
            zf = new ZipFile(ai.sourceDir);

            ZipEntry ze = zf.getEntry("classes.dex");
            long time = ze.getTime();

            // Formats with the default locale's date-time pattern and stores the result in the
            // cache in the same expression.
            return buildDate = SimpleDateFormat.getInstance().format(new Date(time));

        } catch (Exception ignored) {
        } finally {
            // The archive is closed on both the success and failure paths; errors from close are
            // ignored.
            if (zf != null) {
                try {
                    zf.close();
                } catch (IOException ignored) {
                }
            }
        }

        // Any failure, including a missing entry, gives an empty string, and an empty string isn't
        // cached.
        return "";
    }

    // 확장자(png / webp / 그 외 jpeg)에 맞춰 비트맵을 파일로 저장한다.
    public static boolean saveBitmap(Bitmap bitmap, String path, boolean keepAlpha) throws IOException {
        // The result of createNewFile is ignored; FileOutputStream creates or truncates the file
        // either way. An IOException from either call reaches the caller.
        File file = new File(path);
        FileOutputStream out = null;
        try {
            file.createNewFile();
            out = new FileOutputStream(file);

            // The extension is everything after the last dot, matched case-insensitively. Example:
            // "shot.PNG" gives PNG. A path with no dot uses the whole path as the extension and so
            // falls through to JPEG.
            String ext = path.substring(path.lastIndexOf(".") + 1);
            if (ext.equalsIgnoreCase("png")) {
                if (!keepAlpha) {
                    // This clears the alpha flag on the caller's own bitmap, not on a copy.
                    bitmap.setHasAlpha(false);
                }
                // Quality 100 is passed for every format; PNG is lossless and ignores the quality
                // value.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } else if (ext.equalsIgnoreCase("webp")) {
                bitmap.compress(Bitmap.CompressFormat.WEBP, 100, out);
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
        // Returns true whenever no exception escaped above.
        return true;
    }

    public static String basicAuthHeader(String userName, String password) {
        try {
            // Joins name and password with a colon, encodes them as ISO-8859-1 bytes, then applies
            // Base64 through okio, which gives the credential form of HTTP Basic auth.
            String userAndPassword = userName + ":" + password;
            ByteString bytes = ByteString.of(userAndPassword.getBytes("ISO-8859-1"));
            return "Basic " + bytes.base64();
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support ISO-8859-1, so this branch is not expected to run.
            throw new AssertionError();
        }
    }

    public static boolean isBodyHttpMethod(String method) {
        // Exact, case-sensitive match: "post" returns false.
        return method.equals("POST")
                || method.equals("PUT")
                || method.equals("PATCH")
                || method.equals("PROPPATCH") // WebDAV.
                || method.equals("REPORT"); // CalDAV/CardDAV (defined in WebDAV ACL).
    }

    public static boolean isKnownHttpMethod(final String method) {
        // Covers every body method plus the non-body names listed here; any other name, compared
        // case-sensitively, gives false.
        return isBodyHttpMethod(method)
                || method.equals("OPTIONS")
                || method.equals("DELETE")
                || method.equals("PROPFIND")
                || method.equals("MKCOL")
                || method.equals("LOCK");
    }

    public static String getRequestUri(HttpUrl request) {
        // When encodedQuery is non-null, it is re-appended after '?'.
        String file = request.encodedPath();

        // Example: path /a/b with query x=1 gives /a/b?x=1; with no query only the path is
        // returned.
        String query = request.encodedQuery();
        return query != null
                ? file + '?' + query
                : file;
    }

    public static String getAppSimpleName() {
        String pkg = getApplication().getPackageName();
        // Keeps the last dot-separated segment, so a.b.c gives c. A name without dots comes back
        // whole, because lastIndexOf gives -1 and the substring starts at 0.
        pkg = pkg.substring(pkg.lastIndexOf('.') + 1);

        return pkg;
    }

    /**
     * selectAvcEncoder().
     * 사용할 AVC 인코더를 골라 AppSettings 에 저장한다.
     * qcom 인코더가 있으면 그것을, 없으면 첫번째 인코더를 사용한다.
     */
    public static void selectAvcEncoder() {
        // Candidates come from CodecFinder for the H.264 (AVC) MIME type.
        MediaCodecInfo[] codecInfos = CodecFinder.findEncoders(MediaFormat.MIMETYPE_VIDEO_AVC);
        for (MediaCodecInfo mci : codecInfos) {
            // One fixed encoder name is preferred. When it is found, it is stored with flag 1 and
            // the scan stops.
            if (TextUtils.equals(mci.getName(), "OMX.qcom.video.encoder.avc")) {
                String codecName = mci.getName();
                AppSettings.avcVideoCodecName.setValue(codecName);
                AppSettings.videoCodecSettingFlag.setValue(1); // videoCodecSettingFlag 를 1로 set
                return;
            }
        }
        // Otherwise the first candidate is stored with flag 2. An empty list leaves the stored
        // name as it was and sets flag 0.
        if (codecInfos.length > 0) {
            AppSettings.avcVideoCodecName.setValue(codecInfos[0].getName());
            AppSettings.videoCodecSettingFlag.setValue(2);
        } else {
            AppSettings.videoCodecSettingFlag.setValue(0);
        }
    }

    /**
     * selectEncoderAsync().
     * 인코더가 아직 선택되지 않았으면 백그라운드에서 selectAvcEncoder() 를 수행한다.
     */
    public static void selectEncoderAsync() {
        // An empty stored name means no encoder has been chosen yet; once a name is saved, later
        // calls do nothing.
        if (TextUtils.isEmpty(AppSettings.avcVideoCodecName.getValue())) {
            Runnable runnable = AppUtils::selectAvcEncoder;
            // The work runs on the shared executor, wrapped together with the caller's stack trace
            // captured at submit time.
            AppHandlers.executor.execute(
                    new AppHandlers.TracedRunnable(runnable, Thread.currentThread().getStackTrace()));
        }
    }

    public static int dpToPx(Context context, float dpSize) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating, which rounds to the nearest pixel for positive sizes.
        // Example: 10 dp at density 2.625 is 26.25, plus 0.5 is 26.75, giving 26.
        return (int) (dpSize * scale + 0.5f);
    }

    /**
     * dipToPxTruncated().
     * dip => PixelSize (소수점 버림)
     *
     * @param context Context
     * @param dip     DP 값
     * @return PixelSize
     */
    public static int dipToPxTruncated(Context context, float dip) {
        // Same dp scaling as dpToPx but without rounding. Example: 10 dp at density 2.625 gives
        // 26, and 1.9 px would give 1.
        float fPixelSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
        return (int) fPixelSize;
    }

    /**
     * dipToPxRounded().
     * dip => PixelSize
     *
     * @param context Context
     * @param dpSize  DP 값
     * @return PixelSize
     */
    public static int dipToPxRounded(Context context, float dpSize) {
        float fPixelSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpSize, context.getResources().getDisplayMetrics());
        // 0 보다 큰 값은 최소 1 pixel 로 한다.
        int result = (int) (fPixelSize + 0.5);
        // Example: 0.1 dp at density 2 is 0.2 px, which rounds to 0 and is then raised to 1. Zero
        // or negative inputs are left as rounded.
        if (result == 0 && fPixelSize > 0) result = 1;
        return result;
    }

    @Deprecated
    public static int dpToPxDefault(float dpSize) {
        return dpToPx(getApplication(), dpSize);
    }

    /**
     * drawWatermark().
     * 비트맵 복사본에 설정된 텍스트를 그려서 반환한다.
     *
     * @param context    Context
     * @param srcBitmap  Bitmap
     * @param textSettings 텍스트 설정
     * @return Bitmap
     */
    public static Bitmap drawWatermark(Context context, Bitmap srcBitmap, final ScreenshotTextSettings textSettings) {
        // getConfig can return null for some bitmap formats; ARGB_8888 is used then, so the copy
        // still has a config.
        Bitmap.Config config = srcBitmap.getConfig();

        if (config == null)
            config = Bitmap.Config.ARGB_8888;

        // Drawing goes into a mutable copy, so the source bitmap is left untouched.
        srcBitmap = srcBitmap.copy(config, true);
        Canvas canvas = new Canvas(srcBitmap);

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        textPaint.setColor(textSettings.textColor);

        float density = context.getResources().getDisplayMetrics().density;
        // textSize is given in dp; it is scaled by density and truncated to whole pixels.
        textPaint.setTextSize((int) (textSettings.textSize * density));

        String textString = textSettings.getText();

        Date now = new Date(System.currentTimeMillis());
        // Placeholders are replaced in the order (date), (time), (datetime), each formatted with
        // the default locale. "(datetime)" contains neither of the first two tokens exactly, so
        // all three can appear in one text.
        if (textString.contains("(date)")) {
            final String lastDateString = SimpleDateFormat.getDateInstance().format(now);
            textString = textString.replace("(date)", lastDateString);
        }

        if (textString.contains("(time)")) {
            final String lastTimeString = SimpleDateFormat.getTimeInstance().format(now);
            textString = textString.replace("(time)", lastTimeString);
        }

        if (textString.contains("(datetime)")) {
            final String strDateTimeString = SimpleDateFormat.getDateTimeInstance().format(now);
            textString = textString.replace("(datetime)", strDateTimeString);
        }

        // find maximum text line width.
        int textLineWidth = 0;
        // The widest line sets the layout width, so StaticLayout doesn't wrap any line that
        // already fits on its own.
        String[] lines = textString.split("\n");
        for (String line : lines) {
            textLineWidth = Math.max(textLineWidth, (int) textPaint.measureText(line, 0, line.length()));
        }

        // 1: 가운데 정렬, 2: 오른쪽 정렬, 그 외: 왼쪽 정렬
        Layout.Alignment textAlignment;
        if (textSettings.textAlign == 1)
            textAlignment = Layout.Alignment.ALIGN_CENTER;
        else if (textSettings.textAlign == 2)
            textAlignment = Layout.Alignment.ALIGN_OPPOSITE;
        else
            textAlignment = Layout.Alignment.ALIGN_NORMAL;

        textPaint.setAlpha(textSettings.textAlpha); // 0~255 사이값 사용
        // A spacing multiplier of 1.0 and extra spacing of 0 keep plain line height. The height of
        // this layout drives the vertical placement below.
        StaticLayout sl = new StaticLayout(textString, textPaint, textLineWidth, textAlignment, 1.0f, 0.0f, false);

        int x = 0;
        int y = 0;
        int textHeight = sl.getHeight();

        // margin pads the text box from the bitmap edges. Right and bottom placements subtract it
        // twice because the background rect reaches two margins past the text on those sides.
        final int margin = ScreenshotTextSettings.MARGIN_LARGE_PX;

        switch (textSettings.position) {
            case 1: // 좌상단
                x = margin;
                y = margin;
                break;

            case 2: // 좌하단
                x = margin;
                y = canvas.getHeight() - textHeight - margin * 2;
                break;

            case 3: // 우상단
                x = canvas.getWidth() - textLineWidth - margin * 2;
                y = margin;
                break;

            case 4: // 우하단
                // Example: a 1080-wide bitmap, 300-wide text and a margin of 20 give x = 1080 -
                // 300 - 40 = 740.
                x = (canvas.getWidth() - textLineWidth) - margin * 2;
                y = canvas.getHeight() - textHeight - margin * 2;
                break;

            case 5: // 상단 중앙
                // Centres horizontally; text wider than the bitmap gives a negative x.
                x = (srcBitmap.getWidth() - textLineWidth) / 2;
                y = margin;
                break;

            case 6: // 하단 중앙
                x = (srcBitmap.getWidth() - textLineWidth) / 2;
                y = canvas.getHeight() - textHeight - margin * 2;
                break;

            default: // 중앙
                x = (srcBitmap.getWidth() - textLineWidth) / 2;
                y = (srcBitmap.getHeight() - textHeight) / 2;
                break;
        }

        // Saved here and restored after drawing, so the translate below doesn't carry over to
        // later draws on this canvas.
        canvas.save();

        // background rect.
        if (textSettings.isBackgroundColor) {
            Paint bgPaint = new Paint();
            bgPaint.setStyle(Paint.Style.FILL);
            bgPaint.setColor(textSettings.backgroundColor);
            bgPaint.setAlpha(textSettings.backgroundAlpha);

            // rounded corner.
            final float cornerWidth = (float) (textLineWidth * 0.1);
            final float cornerHeight = (float) (textHeight * 0.1);
            // The radius is the smaller of 10% of the width and 10% of the height, each at least
            // 2. Example: width 300 and height 40 give 30 and 4, so the radius is 4.
            final float radius = Math.min(Math.max(cornerWidth, 2), Math.max(cornerHeight, 2));

            // The rect starts one margin above and to the left of the text and ends two margins
            // past it on the right and at the bottom.
            canvas.drawRoundRect(new RectF(
                            x - margin,
                            y - margin,
                            x + textLineWidth + margin * 2,
                            y + textHeight + margin * 2),
                    radius,
                    radius,
                    bgPaint);
        }

        int smallInset = ScreenshotTextSettings.MARGIN_SMALL_PX;

        // Shifts the origin so the layout draws inside the box, a small inset in from x,y.
        canvas.translate(x + smallInset, y + smallInset);
        sl.draw(canvas);
        canvas.restore();

        // Returns the watermarked copy, not the bitmap that was passed in.
        return srcBitmap;
    }

    /**
     * getRealScreenSize().
     * getRealMetrics(DisplayMetrics) 로 실제 화면 크기를 구한다.
     *
     * @param context Activity Context
     * @param outSize Point(real width,  real height)
     */
    public static void getRealScreenSize(final Context context, Point outSize) {
        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = mWindowManager.getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        // getRealMetrics includes system decoration areas such as the navigation bar, which
        // getMetrics leaves out.
        display.getRealMetrics(realDisplayMetrics);

        int realWidth = realDisplayMetrics.widthPixels;
        int realHeight = realDisplayMetrics.heightPixels;

        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;

        // For one manufacturer and model prefix, each real dimension is passed through
        // fixGalaxyS8Length. All other devices keep the getRealMetrics values.
        if (manufacturer.equalsIgnoreCase("samsung") && model.startsWith("SM-G950")) {
            // Only exact matches in the mapping below change; other values, such as 1080, stay as
            // read.
            realWidth = AppUtils.fixGalaxyS8Length(realWidth);
            realHeight = AppUtils.fixGalaxyS8Length(realHeight);
        }

        outSize.x = realWidth;
        outSize.y = realHeight;
    }

    /**
     * fixGalaxyS8Length().
     * 2008 -> 2220
     * 2678 -> 2960
     * 1339 -> 1480
     * 그 외의 값은 그대로 반환한다.
     *
     * @param length 가로, 세로
     * @return 변경된 길이
     */
    public static int fixGalaxyS8Length(int length) {
        if (length == 2008) return 2220;
        if (length == 2678) return 2960;
        if (length == 1339) return 1480;
        return length;
    }

    public static void pinShortcut(final Context context, final String id,
                                   final String shortLabel, final Intent intent, final int iconRes) {
        // Pinning through ShortcutManager needs API 26. Older platforms, and launchers without pin
        // support, use the broadcast path instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager mShortcutManager = context.getSystemService(ShortcutManager.class);
            if (mShortcutManager != null && mShortcutManager.isRequestPinShortcutSupported()) {
                // setAction changes the passed intent itself to ACTION_VIEW before it is stored in
                // the shortcut.
                ShortcutInfo pinShortcutInfo =
                        new ShortcutInfo.Builder(context, id)
                                .setIcon(Icon.createWithResource(context, iconRes))
                                .setShortLabel(shortLabel)
                                .setIntent(intent.setAction(Intent.ACTION_VIEW))
                                .build();
                // A null callback means the app is not told whether the user accepted the pin.
                mShortcutManager.requestPinShortcut(pinShortcutInfo, null);
            } else {
                installLegacyShortcut(context, shortLabel, intent, iconRes);
            }
        } else {
            installLegacyShortcut(context, shortLabel, intent, iconRes);
        }
    }

    public static void installLegacyShortcut(final Context context, final String shortLabel,
                                             final Intent intent, final int iconRes) {
        // The legacy broadcast carries the target intent, the label and the icon resource as
        // extras.
        final Intent shortcutIntent = new Intent();
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortLabel);
        // The icon resource is resolved against the application context's package.
        final Intent.ShortcutIconResource shortcutIconResource =
                Intent.ShortcutIconResource.fromContext(context.getApplicationContext(), iconRes);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIconResource);
        shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        // The broadcast gets no reply, so the toast below is shown whether or not a launcher acted
        // on it.
        context.getApplicationContext().sendBroadcast(shortcutIntent);

        showToastResource(R.string.done);
    }

    public static void showUpdateReminder(final Activity activity) {
        // 권장 버전보다 낮고, 마지막 안내 후 지정된 일수가 지났으면 업그레이드를 권장한다.
        int minVersion = AppConfig.recommendMinVersion.getValue();
        // Math.abs keeps the gap positive even when the stored time lies in the future, for
        // example after a clock change.
        long timeDiff = Math.abs(System.currentTimeMillis() - AppConfig.lastRecommendShowingTime.getValue());
        int nextDays = AppConfig.recommendIntervalDay.getValue();

        int curVersion = AppUtils.getVersionCode();
        // A long literal widens the day count, so 30 days is 2,592,000,000 ms with no int
        // overflow. Example: minVersion 120, current 110, an interval of 3 and a last showing 4
        // days ago meet every condition, so the dialog opens.
        final boolean HAS_RECOMMEND_UPGRADE = minVersion > 0
                && curVersion < minVersion
                && nextDays > 0
                && timeDiff > (nextDays * 86400000L);

        if (HAS_RECOMMEND_UPGRADE) {
            Dialog dialog = Dialogs.showConfirm(activity, AppConfig.newVersionDescription.getValue(),
                    new SaveTimeListener(), new SaveTimeAndOpenMarketListener(activity));

            // Not cancelable, so the back key and outside taps don't close it.
            dialog.setCancelable(false);
        }
    }

    public static boolean showMinVersionAlert(final Activity activity) {
        final int curVersion = AppUtils.getVersionCode();
        final int minVersion = AppConfig.minVersion.getValue();
        // Unlike showUpdateReminder there is no interval or zero check here; any version below the
        // minimum triggers the dialog.
        final boolean NEED_TO_UPGRADE = curVersion < minVersion;

        if (NEED_TO_UPGRADE) {
            // '업데이트 필수', 더이상 '나중에'라고 나갈 수 없도록 함
            String title = activity.getString(R.string.min_version_alert_title);
            Dialog ad = Dialogs.showConfirm(activity, title, AppConfig.newVersionDescription.getValue(),
                    new FinishActivityListener(activity), new OpenMarketAndFinishListener(activity));

            ad.setCancelable(false);
        }

        // Callers get true when the blocking dialog was shown.
        return NEED_TO_UPGRADE;
    }

    public static void showTooltip(Context ctx, View anchorView, int offsetX, int offsetY, int resId, boolean isDownward) {

        int containerId = R.layout.tooltip;

        LayoutInflater li = LayoutInflater.from(ctx);
        // Inflated without a parent, so the popup's WRAP_CONTENT sizes take effect instead of
        // layout params from a container.
        View tooltip = li.inflate(containerId, null);
        TextView textView = tooltip.findViewById(R.id.tooltip_text);

        // Caps the text at half the screen width so that long tips wrap.
        textView.setMaxWidth(getScreenWidth() / 2);

        textView.setText(resId);
        PopupWindow popup = new PopupWindow(tooltip, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The transparent background drawable is set together with setOutsideTouchable, so that
        // touches outside the popup can dismiss it.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        tooltip.setOnClickListener(new DismissPopupListener(popup));

        if (isDownward) {
            popup.showAsDropDown(anchorView, offsetX, offsetY);
        } else {
            int[] i = new int[2];
            anchorView.getLocationOnScreen(i);

            // popup 의 position 을 보정한다.
            tooltip.measure(0, 0);
            int popupHeight = tooltip.getMeasuredHeight();
            // Puts the popup's bottom edge at the anchor's top on screen. Example: anchor top 500,
            // popup height 120 and offsetY 0 give y 380.
            popup.showAtLocation(anchorView, Gravity.NO_GRAVITY, i[0] + offsetX, i[1] - popupHeight + offsetY);
        }
    }


    @SuppressWarnings("unchecked")
    public static final <T> Class<T> getBoxedClass(final KClass<T> classRef) {
        // classRef must implement ClassBasedDeclarationContainer. Non-primitive classes come back unchanged, and
        // each primitive, including void, maps to its wrapper.
        Class jClass = ((ClassBasedDeclarationContainer) classRef).getJClass();
        if (!jClass.isPrimitive()) {
            return jClass;
        }
        switch (jClass.getName()) {
            case "double":
                jClass = Double.class;
                break;
            case "int":
                jClass = Integer.class;
                break;
            case "byte":
                jClass = Byte.class;
                break;
            case "char":
                jClass = Character.class;
                break;
            case "long":
                jClass = Long.class;
                break;
            case "void":
                jClass = Void.class;
                break;
            case "boolean":
                jClass = Boolean.class;
                break;
            case "float":
                jClass = Float.class;
                break;
            case "short":
                jClass = Short.class;
                break;
            default:
                break;
        }
        return jClass;
    }

    public static boolean verifySignature(String base64PublicKey, String signedData, String signature) {
        // Any empty argument fails with a log entry and false rather than an exception.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            Log.e("IABUtil/Security", "Purchase verification failed: missing data.");
            return false;
        }

        PublicKey key = null;
        try {
            // Key problems are thrown, not returned. A missing RSA algorithm becomes
            // RuntimeException; a malformed or undecodable key becomes IllegalArgumentException.
            key = generatePublicKey(base64PublicKey);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e("IABUtil/Security", "Invalid key specification.");
            throw new IllegalArgumentException(e);
        } catch (Base64DecodeException e) {
            Log.e("IABUtil/Security", "Base64 decoding failed.");
            throw new IllegalArgumentException(e);
        }

        try {
            // Verifies SHA1withRSA over the bytes of signedData in the platform default charset,
            // against the Base64-decoded signature.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes());
            if (!verifier.verify(Base64Decoder.decode(signature))) {
                Log.e("IABUtil/Security", "Signature verification failed.");
                return false;
            } else {
                return true;
            }
        } catch (NoSuchAlgorithmException e) {
            // Unlike key errors above, errors at this stage are logged and end in false.
            Log.e("IABUtil/Security", "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e("IABUtil/Security", "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e("IABUtil/Security", "Signature exception.");
        } catch (Base64DecodeException e) {
            Log.e("IABUtil/Security", "Base64 decoding failed.");
        }

        return false;
    }

    private static PublicKey generatePublicKey(String encodedPublicKey) throws NoSuchAlgorithmException, InvalidKeySpecException, Base64DecodeException {
        // The key is expected as Base64 of an X.509 SubjectPublicKeyInfo encoding.
        byte[] decodedKey = Base64Decoder.decode(encodedPublicKey);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
    }

    public static boolean checkStoragePermission(Activity activity, boolean showDialog) {
        // Returns true when the permission is missing and a message was shown, and false when
        // storage access is already granted.
        if (!PermissionUtils.hasStoragePermissions()) {
            if (showDialog) {
                // With showDialog, the message can't be dismissed with the back key and carries a
                // CloseActivityDialogListener; without it, a plain message is shown.
                Dialogs.showMessage(activity, R.string.have_no_storage_permission, new CloseActivityDialogListener(activity)).setCancelable(false);
            } else {
                Dialogs.showMessage(activity, R.string.have_no_storage_permission);
            }

            return true;
        }

        return false;
    }

    /**
     * Null when external storage is mounted for writing, else a message that tells why it is not.
     */
    public static String getExternalStorageErrorString(Context context) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return null;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return context.getString(R.string.err_read_only_filesystem);
        }
        // Any state other than mounted or read-only, such as removed or unmounted, gets the
        // unavailable message.
        return context.getString(R.string.err_external_storage_unavailable);
    }

    public static long getFreeStorageMb(File file) {
        try {
            // Get block size, available block count and calculate free size (MB)
            StatFs stat = new StatFs(file.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            // Available blocks times block size, in whole MiB. Example: 262,144 blocks of 4,096
            // bytes is 1 GiB, giving 1024. Both factors are long, so large volumes don't overflow.
            return (availableBlocks * blockSize / (1024 * 1024));
        } catch (Exception e) {
            // -1 marks a path that StatFs could not read.
            return -1;
        }
    }

    public static void warnIfLowStorage(File file) {
        if (AppSettings.warningWhenStorageLow.getValue()) {
            long freeMb = getFreeStorageMb(file);
            // freeMb > 0 skips both the -1 error value and an exact zero. The threshold setting is
            // compared in the same MB unit.
            if (freeMb > 0 && freeMb < AppSettings.warningStorageSize.getValue()) {
                String title = getApplication().getString(R.string.app_name);
                String subText = getApplication().getString(R.string.warning_when_low_storage_confirm, freeMb);
                String text = title + "\n\n" + subText;
                ShowToastRunnable runnable = new ShowToastRunnable(text);
                // Shown after a 3-second delay through the shared handler.
                AppHandlers.postDelayed(runnable, 3000L);
            }
        }
    }

    public static int parseIntOr(String s, int defaultValue) {
        try {
            // Parsed as a long so that values just past int range are clamped instead of rejected.
            // Examples: "3000000000" gives Integer.MAX_VALUE, "-5" gives 0, and "abc", null or
            // text beyond long range give defaultValue.
            long l = Long.parseLong(s);

            if (l > Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            } else if (l < 0) {
                return 0;
            } else {
                return (int) l;
            }
        } catch (NumberFormatException ignored) {
        }

        return defaultValue;
    }

    public static boolean showUpdateDialog(Activity activity) {
        int curVersion = getVersionCode();
        int serverVersion = AppConfig.serverVersion.getValue();
        // Only a newer server version can show the dialog, and only while the showNewVersionAlert
        // setting is on.
        if (curVersion < serverVersion) {
            if (!AppConfig.showNewVersionAlert.getValue())
                return false;

            Dialog dialog = Dialogs.showConfirm(activity, AppConfig.newVersionDescription.getValue(),
                    new ResetTimeListener(), new ResetTimeAndOpenMarketListener(activity));

            dialog.setCancelable(false);
            // true means the non-cancelable dialog is now on screen.
            return true;
        }

        return false;
    }

    /**
     * createPropertyValuesHolder().
     * valueType: 0 float, 1 int, 2 path, 3 color, 4 미지정
     *
     * @param tr        TypedArray
     * @param valueType 값 타입
     * @param fromIndex 시작값 인덱스
     * @param toIndex   끝값 인덱스
     * @param key       프로퍼티 이름
     * @return PropertyValuesHolder 또는 null
     */
    public static PropertyValuesHolder createPropertyValuesHolder(TypedArray tr, int valueType, int fromIndex, int toIndex, String key) {
        PropertyValuesHolder returnValue = null;

        // peekValue returns null for an absent attribute, so fromDefined and toDefined record
        // whether each end was given.
        TypedValue tvFrom = tr.peekValue(fromIndex);
        boolean fromDefined = (tvFrom != null);
        int fromType = fromDefined ? tvFrom.type : 0;
        TypedValue tvTo = tr.peekValue(toIndex);
        boolean toDefined = (tvTo != null);
        int toType = toDefined ? tvTo.type : 0;

        // Type 4 is resolved from the data: a colour value on either end makes it 3 (colour), and
        // anything else makes it 0 (float).
        if (valueType == 4) {
            if ((fromDefined && isColorType(fromType)) || (toDefined && isColorType(toType))) {
                valueType = 3;
            } else {
                valueType = 0;
            }
        }

        // Only type 0 takes the float branch. Types 1 and 3 share the int branch, and type 3 also
        // gets ArgbEvaluator.
        boolean getFloats = (valueType == 0);
        if (valueType == 2) {
            String fromString = tr.getString(fromIndex);
            String toString = tr.getString(toIndex);
            PathParser.PathDataNode[] fromPath = PathParser.createNodesFromPathData(fromString);
            PathParser.PathDataNode[] toPath = PathParser.createNodesFromPathData(toString);

            // Path cases: two morphable ends give a two-value holder, one end gives a single-value
            // holder, and neither leaves null. Two paths that can't morph into each other abort
            // inflation.
            if ((fromPath != null) || (toPath != null)) {
                if (fromPath != null) {
                    PathNodesEvaluator evaluator = new PathNodesEvaluator();
                    if (toPath != null) {
                        if (PathParser.canMorph(fromPath, toPath)) {
                            returnValue = PropertyValuesHolder.ofObject(key, evaluator, fromPath, toPath);
                        } else {
                            // Can't morph between the two paths because they aren't similar.
                            throw new InflateException(" Can't morph from " + fromString + " to " + toString);
                        }
                    } else {
                        returnValue = PropertyValuesHolder.ofObject(key, evaluator, (Object) fromPath);
                    }
                } else if (toPath != null) {
                    returnValue = PropertyValuesHolder.ofObject(key, new PathNodesEvaluator(), (Object) toPath);
                }
            }
        } else {
            ArgbEvaluator evaluator = null;
            if (valueType == 3) {
                evaluator = ArgbEvaluator.getInstance();
            }
            if (getFloats) {
                float valueTo;
                // For floats, a dimension is read as resolved pixels and any other value through
                // getFloat.
                if (fromDefined) {
                    float valueFrom;
                    if (fromType == TypedValue.TYPE_DIMENSION) {
                        valueFrom = tr.getDimension(fromIndex, 0f);
                    } else {
                        valueFrom = tr.getFloat(fromIndex, 0f);
                    }
                    if (toDefined) {

                        if (toType == TypedValue.TYPE_DIMENSION) {
                            valueTo = tr.getDimension(toIndex, 0f);
                        } else {
                            valueTo = tr.getFloat(toIndex, 0f);
                        }

                        returnValue = PropertyValuesHolder.ofFloat(key, valueFrom, valueTo);
                    } else {
                        returnValue = PropertyValuesHolder.ofFloat(key, valueFrom);
                    }
                } else {
                    // With no from value, the to end is used alone. If it was also absent, toType
                    // is 0 and getFloat returns the 0 default, so the result is a one-value holder
                    // of 0.
                    if (toType == TypedValue.TYPE_DIMENSION) {
                        valueTo = tr.getDimension(toIndex, 0f);
                    } else {
                        valueTo = tr.getFloat(toIndex, 0f);
                    }
                    returnValue = PropertyValuesHolder.ofFloat(key, valueTo);
                }
            } else {
                int valueFrom;
                int valueTo;
                if (fromDefined) {
                    if (fromType == TypedValue.TYPE_DIMENSION) {
                        // In the int branch, dimensions are truncated to whole pixels, colour
                        // values are read with getColor and all other values with getInt.
                        valueFrom = (int) tr.getDimension(fromIndex, 0f);
                    } else if (isColorType(fromType)) {
                        valueFrom = tr.getColor(fromIndex, 0);
                    } else {
                        valueFrom = tr.getInt(fromIndex, 0);
                    }
                    if (toDefined) {

                        if (toType == TypedValue.TYPE_DIMENSION) {
                            valueTo = (int) tr.getDimension(toIndex, 0f);
                        } else if (isColorType(toType)) {
                            valueTo = tr.getColor(toIndex, 0);
                        } else {
                            valueTo = tr.getInt(toIndex, 0);
                        }

                        returnValue = PropertyValuesHolder.ofInt(key, valueFrom, valueTo);
                    } else {
                        returnValue = PropertyValuesHolder.ofInt(key, valueFrom);
                    }
                } else if (toDefined) {
                    // Unlike the float branch, the int branch leaves the holder null when neither
                    // end is defined.
                    if (toType == TypedValue.TYPE_DIMENSION) {
                        valueTo = (int) tr.getDimension(toIndex, 0f);
                    } else if (isColorType(toType)) {
                        valueTo = tr.getColor(toIndex, 0);
                    } else {
                        valueTo = tr.getInt(toIndex, 0);
                    }
                    returnValue = PropertyValuesHolder.ofInt(key, valueTo);
                }
            }
            // The evaluator is attached only to colour holders; for other types it stays null.
            if (returnValue != null && evaluator != null) {
                returnValue.setEvaluator(evaluator);
            }
        }

        return returnValue;
    }

    // TypedValue 의 타입이 색상(TYPE_FIRST_COLOR_INT ~ TYPE_LAST_COLOR_INT)인지 검사한다.
    public static boolean isColorType(int fromType) {
        return fromType >= TypedValue.TYPE_FIRST_COLOR_INT && fromType <=
                TypedValue.TYPE_LAST_COLOR_INT;
    }

    /**
     * createAnimatorFromXml().
     * XML 로부터 Animator 를 생성한다. parent 가 있으면 자식 애니메이터들을 parent 에 넣는다.
     */
    public static Animator createAnimatorFromXml(Context context,
                                                 Resources res, Resources.Theme theme, XmlPullParser parser, AttributeSet attrs,
                                                 AnimatorSet parent, int sequenceOrdinal, float pathErrorScale)
            throws IOException, XmlPullParserException {

        Animator anim = null;
        ArrayList<Animator> childAnims = null;

        // The depth on entry marks this element's level. The loop stops at its matching end tag or
        // at the end of the document, and nested tags are handled by the loop body or by
        // recursion.
        int depth = parser.getDepth();

        while (((parser.next() != XmlPullParser.END_TAG) || (parser.getDepth() > depth))
                && (parser.getEventType() != XmlPullParser.END_DOCUMENT)) {
            // Text, comments and the end tags of children are skipped.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            boolean gotValues = false;

            if (name.equals("objectAnimator")) {
                // An ObjectAnimator is passed in for parseValueAnimator to fill. For a plain
                // animator tag, null makes it create a ValueAnimator.
                anim = parseValueAnimator(context, res, theme, attrs, new ObjectAnimator(), pathErrorScale, parser);
            } else if (name.equals("animator")) {
                anim = parseValueAnimator(context, res, theme, attrs, null, pathErrorScale, parser);
            } else if (name.equals("set")) {
                anim = new AnimatorSet();
                TypedArray a = TypedArrayUtils.obtainAttributes(res, theme, attrs, AnimatorStyleables.ANIMATOR_SET);
                // Recurses with the new set as parent. Ordering 0 makes the set's children play
                // together; any other value plays them one after another.
                createAnimatorFromXml(context, res, theme, parser, attrs, (AnimatorSet) anim,
                        TypedArrayUtils.getNamedInt(a, parser, "ordering", 0, 0), pathErrorScale);
                a.recycle();

            } else if (name.equals("propertyValuesHolder")) {
                // Attributes are captured at the propertyValuesHolder start tag, before the parser
                // moves on.
                AttributeSet pvhAttrs = Xml.asAttributeSet(parser);
                PropertyValuesHolder[] values = null;
                ArrayList<PropertyValuesHolder> propertyValuesList = null;
                // Runs until the parser sits on an end tag. Start tags named propertyValuesHolder
                // are parsed; every other event is stepped over.
                while (parser.getEventType() != XmlPullParser.END_TAG
                        && parser.getEventType() != XmlPullParser.END_DOCUMENT) {

                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        parser.next();
                        continue;
                    }
                    name = parser.getName();

                    if (name.equals("propertyValuesHolder")) {

                        TypedArray a = TypedArrayUtils.obtainAttributes(res, theme, pvhAttrs,
                                AnimatorStyleables.PROPERTY_VALUES_HOLDER);
                        String propertyName =
                                TypedArrayUtils.getNamedString(a, parser, "propertyName", 3);
                        // valueType defaults to 4, which means the type is worked out from the
                        // data.
                        int valueType = TypedArrayUtils.getNamedInt(a, parser, "valueType", 2, 4);

                        // keyframe 값 타입 (4 이면 첫 keyframe 의 값으로 결정)
                        int keyframeValueType = valueType;
                        ArrayList<Keyframe> keyframes = null;

                        while (true) {
                            parser.next();
                            if ((parser.getEventType() == XmlPullParser.END_TAG) ||
                                    (parser.getEventType() == XmlPullParser.END_DOCUMENT)) {
                                break;
                            }

                            name = parser.getName();
                            if (name.equals("keyframe")) {
                                // When the type was 4, only the first keyframe decides it;
                                // afterwards it is 3 or 0 for every later keyframe.
                                if (keyframeValueType == 4) {
                                    TypedArray b = TypedArrayUtils.obtainAttributes(res, theme, Xml.asAttributeSet(parser),
                                            AnimatorStyleables.KEYFRAME);

                                    TypedValue value = TypedArrayUtils.hasAttribute(parser, "value") ? b.peekValue(0) : null;
                                    if (value != null && isColorType(value.type)) {
                                        keyframeValueType = 3;
                                    } else {
                                        keyframeValueType = 0;
                                    }
                                    b.recycle();
                                }

                                TypedArray b = TypedArrayUtils.obtainAttributes(res, theme, Xml.asAttributeSet(parser),
                                        AnimatorStyleables.KEYFRAME);

                                // A missing fraction reads as -1, which the normalisation after
                                // the loop treats as unknown and fills in.
                                float fraction = TypedArrayUtils.getNamedFloat(b, parser, "fraction", 3, -1);
                                TypedValue value = TypedArrayUtils.hasAttribute(parser, "value") ? b.peekValue(0) : null;
                                boolean hasValue = (value != null);

                                int frameValueType;
                                if (keyframeValueType == 4) {
                                    if (hasValue && isColorType(value.type)) {
                                        frameValueType = 3;
                                    } else {
                                        frameValueType = 0;
                                    }
                                } else {
                                    frameValueType = keyframeValueType;
                                }

                                Keyframe keyframe;
                                // Float and int/colour values become valued keyframes; any other
                                // type with a value gives null and is dropped below. A keyframe
                                // without a value is created empty: float for type 0, int
                                // otherwise.
                                if (hasValue) {
                                    if (frameValueType == 0) {
                                        float value1 = TypedArrayUtils.getNamedFloat(b, parser, "value", 0, 0.0f);
                                        keyframe = Keyframe.ofFloat(fraction, value1);
                                    } else if (frameValueType == 1 || frameValueType == 3) {
                                        int value1 = TypedArrayUtils.getNamedInt(b, parser, "value", 0, 0);
                                        keyframe = Keyframe.ofInt(fraction, value1);
                                    } else {
                                        keyframe = null;
                                    }
                                } else {
                                    keyframe = frameValueType == 0 ? Keyframe.ofFloat(fraction) :
                                            Keyframe.ofInt(fraction);
                                }

                                int resID = TypedArrayUtils.getNamedResourceId(b, parser, "interpolator", 1, 0);
                                if (resID > 0) {
                                    Interpolator interpolator = AnimationUtils.loadInterpolator(context,
                                            resID);
                                    keyframe.setInterpolator(interpolator);
                                }
                                b.recycle();
                                // Null keyframes never reach the list, so if every keyframe was
                                // dropped, the holder falls back to static values below.
                                if (keyframe != null) {
                                    if (keyframes == null) {
                                        keyframes = new ArrayList<Keyframe>();
                                    }
                                    keyframes.add(keyframe);
                                }
                                parser.next();
                            }
                        }

                        PropertyValuesHolder pvh = null;
                        int count;
                        if (keyframes != null && (count = keyframes.size()) > 0) {
                            Keyframe firstKeyframe = keyframes.get(0);
                            Keyframe lastKeyframe = keyframes.get(count - 1);
                            float endFraction = lastKeyframe.getFraction();

                            // The end must be 1. An unknown last fraction is set to 1, while a
                            // known one below 1 gets a valueless copy appended at 1.
                            if (endFraction < 1) {
                                if (endFraction < 0) {
                                    lastKeyframe.setFraction(1);
                                } else {
                                    keyframes.add(keyframes.size(),
                                            cloneKeyframe(lastKeyframe, 1));
                                    ++count;
                                }
                            }
                            float startFraction = firstKeyframe.getFraction();
                            // Likewise the start must be 0. An unknown start becomes 0, and a
                            // known positive start gets a valueless copy inserted at 0.
                            if (startFraction != 0) {
                                if (startFraction < 0) {
                                    firstKeyframe.setFraction(0);
                                } else {
                                    keyframes.add(0, cloneKeyframe(firstKeyframe, 0));
                                    ++count;
                                }
                            }
                            Keyframe[] keyframeArray = new Keyframe[count];
                            keyframes.toArray(keyframeArray);
                            // Remaining unknown fractions are spread evenly between their known
                            // neighbours. Example: three keyframes without fractions get 0 and 1
                            // at the ends from the steps above, and the middle one then gets a gap
                            // of 1 split in 2, which is 0.5.
                            for (int i = 0; i < count; ++i) {
                                Keyframe keyframe = keyframeArray[i];
                                if (keyframe.getFraction() < 0) {
                                    if (i == 0) {
                                        keyframe.setFraction(0);
                                    } else if (i == count - 1) {
                                        keyframe.setFraction(1);
                                    } else {
                                        // fraction 이 없는 연속된 keyframe 들에 간격을 고르게 나눠준다.
                                        int lastUnknownIndex = i;
                                        // Scans forward to the end of the run of unknowns; the
                                        // last slot was set above, so it is never unknown here.
                                        for (int j = i + 1; j < count - 1; ++j) {
                                            if (keyframeArray[j].getFraction() >= 0) {
                                                break;
                                            }
                                            lastUnknownIndex = j;
                                        }
                                        float gap = keyframeArray[lastUnknownIndex + 1].getFraction() -
                                                keyframeArray[i - 1].getFraction();
                                        // A run of n unknowns splits the gap into n + 1 equal
                                        // steps. Example: known fractions 0.2 and 0.8 around two
                                        // unknowns give steps of 0.2, so the unknowns become 0.4
                                        // and 0.6.
                                        float intoGap = gap / (lastUnknownIndex - i + 2);
                                        for (int j = i; j <= lastUnknownIndex; ++j) {
                                            keyframeArray[j].setFraction(keyframeArray[j - 1].getFraction() +
                                                    intoGap);
                                        }
                                    }
                                }
                            }
                            pvh = PropertyValuesHolder.ofKeyframe(propertyName, keyframeArray);
                            // Color keyframes hold ints, so ArgbEvaluator replaces the default
                            // int evaluator.
                            if (keyframeValueType == 3) {
                                pvh.setEvaluator(ArgbEvaluator.getInstance());
                            }
                        }
                        if (pvh == null) {
                            // create pvh from the static values in the attribute, if there are any
                            pvh = createPropertyValuesHolder(a, valueType, 0, 1, propertyName);
                        }
                        if (pvh != null) {
                            if (propertyValuesList == null) {
                                propertyValuesList = new ArrayList<PropertyValuesHolder>();
                            }
                            propertyValuesList.add(pvh);
                        }
                        a.recycle();
                    }

                    parser.next();
                }

                // Now that we've loaded all of the values for this animator, create
                // the property value holders for it
                if (propertyValuesList != null) {
                    int count = propertyValuesList.size();
                    values = new PropertyValuesHolder[count];
                    for (int i = 0; i < count; ++i) {
                        values[i] = propertyValuesList.get(i);
                    }
                }

                // Holders are applied only when the current anim is a ValueAnimator; if no
                // animator has been parsed yet at this level, the values are discarded.
                if (values != null && anim instanceof ValueAnimator) {
                    ((ValueAnimator) anim).setValues(values);
                }
                // Marks this tag as data for anim rather than as a new child, so it isn't added to
                // the parent's list below.
                gotValues = true;
            } else {
                // Any other tag name aborts inflation.
                throw new RuntimeException("Unknown animator name: " + parser.getName());
            }

            // Each finished child animator at this level is collected for the parent set.
            if (parent != null && !gotValues) {
                if (childAnims == null) {
                    childAnims = new ArrayList<Animator>();
                }
                childAnims.add(anim);
            }

        }
        // Children are attached only when this call was given a parent. The top-level call returns
        // just the last animator it built.
        if (parent != null && childAnims != null) {
            Animator[] animsArray = new Animator[childAnims.size()];
            int index = 0;
            for (Animator a : childAnims) {
                animsArray[index++] = a;
            }
            // 0: 동시에, 그 외: 순차적으로
            if (sequenceOrdinal == 0) {
                parent.playTogether(animsArray);
            } else {
                parent.playSequentially(animsArray);
            }
        }
        return anim;
    }

    public static Keyframe cloneKeyframe(Keyframe keyframe, float fraction) {
        // The copy has the same value kind and the given fraction but no value; it is used to pad
        // the keyframe list out to 0 and 1.
        if (keyframe.getType() == float.class) {
            return Keyframe.ofFloat(fraction);
        } else if (keyframe.getType() == int.class) {
            return Keyframe.ofInt(fraction);
        } else {
            return Keyframe.ofObject(fraction);
        }
    }

    public static ValueAnimator parseValueAnimator(Context context,
                                                   Resources res,
                                                   Resources.Theme theme,
                                                   AttributeSet attrs,
                                                   ValueAnimator anim,
                                                   float pathErrorScale,
                                                   XmlPullParser parser) {
        // Both attribute arrays are read from the same element; the second holds the property and
        // path attributes of an object animator.
        TypedArray arrayAnimator = TypedArrayUtils.obtainAttributes(res, theme, attrs, AnimatorStyleables.ANIMATOR);
        TypedArray arrayObjectAnimator = TypedArrayUtils.obtainAttributes(res, theme, attrs,
                AnimatorStyleables.PROPERTY_ANIMATOR);

        // Here we create an animator with the proper target if the caller hasn't already created
        // one for us. If they provide an animator instance, we're trying to set its values
        // instead.
        anim = (anim == null) ? new ValueAnimator() : anim;

        // When absent, duration defaults to 300 ms and the start offset to 0.
        long duration = TypedArrayUtils.getNamedInt(arrayAnimator, parser, "duration", 1, 300);

        long startDelay = TypedArrayUtils.getNamedInt(arrayAnimator, parser, "startOffset", 2, 0);

        // Set this animator's value type based on what the property's value is.
        int valueType = TypedArrayUtils.getNamedInt(arrayAnimator, parser, "valueType", 7, 4);

        boolean hasFrom = TypedArrayUtils.hasAttribute(parser, "valueFrom");
        boolean hasTo = TypedArrayUtils.hasAttribute(parser, "valueTo");
        // From/to values are read only when both attributes are present; a lone valueFrom or
        // valueTo is ignored here.
        if (hasFrom && hasTo) {
            if (valueType == 4) {
                // Indices 5 and 6 hold the from and to values; a colour on either end makes the
                // type 3, otherwise 0.
                TypedValue value = arrayAnimator.peekValue(5);
                boolean fromDefined = (value != null);
                int fromType = fromDefined ? value.type : 0;
                value = arrayAnimator.peekValue(6);
                boolean toDefined = (value != null);
                int toType = toDefined ? value.type : 0;
                if ((fromDefined && isColorType(fromType)) || (toDefined && isColorType(toType))) {
                    valueType = 3;
                } else {
                    valueType = 0;
                }
            }
            // The holder gets an empty name; the property name, if any, comes from the object
            // animator attributes below.
            PropertyValuesHolder pvh = createPropertyValuesHolder(arrayAnimator,
                    valueType,
                    5,
                    6,
                    "");
            if (pvh != null) {
                anim.setValues(pvh);
            }
        }

        anim.setDuration(duration);
        anim.setStartDelay(startDelay);
        anim.setRepeatCount(TypedArrayUtils.getNamedInt(arrayAnimator, parser, "repeatCount", 3, 0));
        // repeatMode defaults to RESTART, and repeatCount defaults to 0, which plays the animation
        // once.
        anim.setRepeatMode(TypedArrayUtils.getNamedInt(arrayAnimator, parser, "repeatMode", 4,
                ValueAnimator.RESTART));
        if (arrayObjectAnimator != null) {
            ObjectAnimator objectAnimator = (ObjectAnimator) anim;
            String pathData = TypedArrayUtils.getNamedString(arrayObjectAnimator, parser, "pathData", 1);
            // pathData drives x and y from one path; without it, a single propertyName is used.
            if (pathData != null) {
                String propertyXName = TypedArrayUtils.getNamedString(arrayObjectAnimator, parser, "propertyXName", 2);
                String propertyYName = TypedArrayUtils.getNamedString(arrayObjectAnimator, parser, "propertyYName", 3);

                // At least one of the two property names is required. Either one may be missing,
                // and only the names that are present get a holder.
                if (propertyXName == null && propertyYName == null) {
                    throw new InflateException(arrayObjectAnimator.getPositionDescription() +
                            " propertyXName or propertyYName is needed for PathData");
                } else {
                    Path path = PathParser.createPathFromPathData(pathData);
                    // error is the target spacing between samples in path units, scaled by
                    // pathErrorScale.
                    float error = 0.5f * pathErrorScale;
                    PathMeasure pathMeasure = new PathMeasure(path, false);
                    ArrayList<Float> contourLengthList = new ArrayList<Float>();
                    // pathMeasure로 path를 분할해서 총 길이를 구한다
                    contourLengthList.add(0f);
                    float totalLength = 0;
                    // contourLengthList ends up holding cumulative start offsets. Example:
                    // contours of 30 and 20 give [0, 30, 50] and a totalLength of 50.
                    do {
                        totalLength += pathMeasure.getLength();
                        contourLengthList.add(totalLength);
                    } while (pathMeasure.nextContour());
                    // A fresh PathMeasure starts again at the first contour, because the loop
                    // above moved the old one through all of them.
                    pathMeasure = new PathMeasure(path, false);
                    // The sample count is totalLength/error + 1, capped at 100. Example: length 20
                    // with error 0.5 gives 41 points 0.5 apart, while length 200 gives 100 points
                    // about 2.02 apart.
                    int numSamplePoints = Math.min(100, (int) (totalLength / error) + 1);
                    final float[] xValue = new float[numSamplePoints];
                    final float[] yValue = new float[numSamplePoints];
                    final float[] position = new float[2];
                    float step = totalLength / (float) (numSamplePoints - 1);
                    float currentDistance = 0;
                    int contourIndex = 0;
                    for (int i = 0; i < numSamplePoints; ++i) {
                        // The distance along the current contour is the overall distance minus
                        // that contour's start offset.
                        pathMeasure.getPosTan(currentDistance - contourLengthList.get(contourIndex),
                                position, null);
                        xValue[i] = position[0];
                        yValue[i] = position[1];
                        currentDistance += step;
                        // Once the distance passes the next contour's start, the measure moves to
                        // that contour, at most one contour per sample.
                        if ((contourIndex + 1 < contourLengthList.size())
                                && (currentDistance > contourLengthList.get(contourIndex + 1))) {
                            pathMeasure.nextContour();
                            contourIndex++;
                        }
                    }
                    PropertyValuesHolder x =
                            null;
                    PropertyValuesHolder y =
                            null;
                    if (propertyXName != null) {
                        x = PropertyValuesHolder.ofFloat(propertyXName, xValue);
                    }
                    if (propertyYName != null) {
                        y = PropertyValuesHolder.ofFloat(propertyYName, yValue);
                    }
                    // Only holders for named properties are set; when both names are present, x
                    // and y animate together.
                    if (x == null) {
                        objectAnimator.setValues(y);
                    } else if (y == null) {
                        objectAnimator.setValues(x);
                    } else {
                        objectAnimator.setValues(x, y);
                    }
                }
            } else {
                // Without a path, the animator targets the single named property.
                objectAnimator.setPropertyName(
                        TypedArrayUtils.getNamedString(arrayObjectAnimator, parser, "propertyName", 0));
            }
        }

        // The interpolator is loaded only for a positive resource id; otherwise the animator keeps
        // its default.
        int resID = TypedArrayUtils.getNamedResourceId(arrayAnimator, parser, "interpolator", 0, 0);
        if (resID > 0) {
            Interpolator interpolator = AnimationUtils.loadInterpolator(context,
                    resID);
            anim.setInterpolator(interpolator);
        }

        // Both typed arrays are recycled once their values have been read.
        arrayAnimator.recycle();

        if (arrayObjectAnimator != null) {
            arrayObjectAnimator.recycle();
        }
        return anim;
    }

    // 예상 원소 개수로 HashMap 초기 용량을 계산한다. (load factor 0.75 기준)
    public static final int mapCapacity(int expectedSize) {
        // Negative sizes pass through unchanged.
        if (expectedSize >= 0) {
            // Sizes 0 to 2 get one extra slot; for example, 2 gives 3.
            if (expectedSize < 3) {
                expectedSize++;
            } else if (expectedSize < (1 << 30)) {
                // Divides by the 0.75 load factor and adds 1, so that many entries fit without a
                // resize. Examples: 12 gives 17, and 3 gives 5.
                expectedSize = (int) (expectedSize / 0.75F + 1.0F);
            } else {
                // From 2^30 upward, the capacity saturates at Integer.MAX_VALUE.
                expectedSize = Integer.MAX_VALUE;
            }
        }
        return expectedSize;
    }

}
