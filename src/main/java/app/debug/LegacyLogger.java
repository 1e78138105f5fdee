/*
 * Older assertion and warning helpers that funnel into writeLog: each check first asks LogService
 * whether its level is loggable, then writeLog builds a text of title, formatted message and the
 * caller's stack, sends it as an "ASSERT" error for type 1 or a "NOT Reached" warning otherwise,
 * and in debuggable builds posts it to the main-thread handler. The handler shows a dialog on the
 * current activity or a toast, plus a status-bar notification that opens the text.
 */
package app.debug;

import com.draroza.screenshottouch.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.base.BaseApplication;
import app.ui.NotificationBuilder;
import app.ui.util.StringBuilderPool;
import app.util2.AppUtils;

import com.draroza.base.activity.TestViewerActivity;

import java.text.DateFormat;
import java.util.Date;

@Deprecated
public abstract class LegacyLogger {
    /**
     * Only reports a null; it does not throw, so the caller goes on with the null value.
     */
    public static void checkNotNull(Object obj) {
        if (obj == null) {
            if (LogService.getInstance().isLoggable(LogLevel.Error)) {
                LegacyLogger.writeLog(1, "check notNull failed!", "");
            }
        }
    }

    public static void logDebug(String tag, String msg, String body) {
        // Goes straight to LogService, with no stack trace and no on-screen display.
        if (LogService.getInstance().isLoggable(LogLevel.Debug)) {
            LogService.getInstance().sendLog(LogLevel.Debug.level, tag, msg, body, null);
        }
    }

    public static void logException(Throwable exception) {
        if (LogService.getInstance().isLoggable(LogLevel.Warning)) {
            // A null exception still produces a report, titled "Exception!".
            String msg = (exception != null) ? exception.toString() : "Exception!";
            writeLog(2, msg, null);
        }
    }

    public static void logExceptionWithMessage(Throwable exception, String msg, Object... args) {
        if (LogService.getInstance().isLoggable(LogLevel.Warning)) {
            String message = (exception != null) ? exception.toString() : "Exception!";
            writeLog(2, message, msg, args);
        }
    }

    public static void logNotReached() {
        if (LogService.getInstance().isLoggable(LogLevel.Warning)) {
            // With a null title and an empty format, the report holds only the stack and the
            // LogService message is "".
            writeLog(2, null, "");
        }
    }

    public static void logWarning(String type, String msg, Object... args) {
        if (LogService.getInstance().isLoggable(LogLevel.Warning)) {
            writeLog(2, type, msg, args);
        }
    }

    /**
     * type picks both the log level and the handler branch: 1 shows "Assert failed!", 2 "Not
     * Reached!", 3 "Debug!", 4 only a toast; other values send the log but show nothing.
     */
    public static void writeLog(int type, String title, String format, Object... args) {
        StringBuilder sb = StringBuilderPool.obtain();
        if (title != null && title.length() > 0) {
            sb.append(title).append("\n");
        }

        if (format != null && format.length() > 0) {
            // args are formatted only when format is non-empty, so checkNotNull's "" skips
            // String.format; a format whose placeholders don't match args throws
            // IllegalFormatException here.
            sb.append(String.format(format, args)).append("\n");
        }

        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement o : stackTrace) {
            String str = o.toString();
            // Drops getStackTrace's own frames and every frame whose text contains this class's
            // package name, other classes of that package included, so
            // "app.database.QueryHelper.queryRow(...)" is kept while LegacyLogger's frames are
            // not.
            if (str.contains("VMStack.getThreadStackTrace") ||
                    str.contains("java.lang.Thread.getStackTrace") ||
                    str.contains(LegacyLogger.class.getPackage().getName())) {
                continue;
            }

            sb.append("  at ").append(str).append("\n");
        }
        String fullMsg = StringBuilderPool.recycle(sb);

        // Only type 1 is an error; types 2 to 4 all go out as warnings tagged "NOT Reached", with
        // the title, or "" when null, as the message.
        LogLevel level = (type == 1) ? LogLevel.Error : LogLevel.Warning;
        String msg = (type == 1) ? "ASSERT" : "NOT Reached";
        LogService.getInstance().sendLog(level.level, msg, (title == null) ? "" : title, fullMsg, null);
        // A debuggable build also shows the report on screen, through the handler.
        if ((AppUtils.getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // what carries the type that picks the display in handleMessage, and obj the full
            // text.
            handler.obtainMessage(type, fullMsg).sendToTarget();
        }
    }

    /**
     * A passing check does nothing; a failing one only reports and returns, like checkNotNull.
     */
    public static void checkTrue(boolean b, String format, Object... args) {
        if (!b) {
            if (LogService.getInstance().isLoggable(LogLevel.Error)) {
                writeLog(1, "check True failed!", format, args);
            }
        }
    }

    public static final Handler handler;

    static {
        // Bound to the main looper so writeLog can be called from any thread while the dialog,
        // toast and notification are made on the UI thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Activity a = BaseApplication.currentActivity;
                String text = (String) msg.obj;
                Application ctx = AppUtils.getApplication();
                switch (msg.what) {
                    case 1:
                    case 2:
                    case 3: {
                        // A dialog needs an activity, so with no current activity the text falls
                        // back to a toast on the application context.
                        if (a != null){
                            new AlertDialog.Builder(a).setTitle((msg.what == 1) ? "Assert failed!" : ((msg.what == 2) ? "Not Reached!" : "Debug!"))
                                    .setMessage(text)
                                    .setCancelable(true)
                                    .show();
                        } else if (ctx != null) {
                            Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
                        }

                        // The notification is posted even when a dialog was shown, so the text
                        // stays reachable after the dialog is dismissed.
                        if (ctx != null) {
                            showCrashNotification(ctx, text);
                        }
                    } break;
                    case 4: {
                        if (ctx != null) {
                            Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
                        }
                    } break;
                }
            }
        };
    }

    /**
     * Posts a status-bar notification whose content text is report and whose tap opens
     * TestViewerActivity with that same report.
     */
    public static void showCrashNotification(final Context ctx, String report) {
        // Create the message
        StringBuilder message = new StringBuilder();
        Date CurDate = new Date(System.currentTimeMillis());
        message.append(DateFormat.getDateTimeInstance().format(CurDate));
        message.append("\n");
        message.append(Build.MANUFACTURER);
        message.append(" ");
        message.append(Build.MODEL);
        message.append(" ");
        message.append(Build.DISPLAY);
        message.append("\n");
        try {
            // Retrieve version name and version code
            message.append(ctx.getPackageName());
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            message.append(" [").append(pi.versionName).append("] (").append(pi.versionCode).append(")")
                    .append("\n");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        message.append("\n").append(report);

        // 创建启动Intent
        Intent intent = TestViewerActivity.createTextIntent(ctx, "DebugUtils", report);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code is the notification's id, so each report's notification keeps its own
        // text; FLAG_UPDATE_CURRENT refreshes an identical report's extras.
        PendingIntent pIntent = PendingIntent.getActivity(ctx, report.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // 创建状态栏消息
        String subject = "DebugUtils: " + AppUtils.getAppSimpleName();
        NotificationCompat.Builder mBuilder = new NotificationBuilder(ctx);
        mBuilder.setTicker(subject);
        mBuilder.setContentTitle(subject);
        mBuilder.setContentText(report);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setContentIntent(pIntent);
        mBuilder.setAutoCancel(true);
        Notification notification = mBuilder.build();

        // 发送状态栏消息
        NotificationManager notManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the report's hash, so an identical report replaces its earlier notification
        // instead of adding another.
        notManager.notify(report.hashCode(), notification);
    }
}
