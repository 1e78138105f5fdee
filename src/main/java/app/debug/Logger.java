/*
 * Logging helpers for exceptions and unreachable code that funnel into writeLog, except logDebug,
 * which sends straight to LogService. writeLog skips any tag containing "_NO_SERVER_LOGGING",
 * builds a text of the main message, a description and a stack trace, sends it to LogService, and
 * in debuggable builds posts it to the main-thread handler, which shows a dialog or toast and a
 * status-bar notification. Every method above writeLog first checks that the Warning level is
 * loggable.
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
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.base.BaseApplication;
import app.ui.NotificationBuilder;
import app.ui.util.StringBuilderPool;
import app.util2.AppUtils;

import com.draroza.base.activity.TestViewerActivity;

import java.text.DateFormat;
import java.util.Date;

public abstract class Logger {
    /**
     * Exceptions go out as type 0: logged at Warning level and shown under the title "Exception!".
     */
    public static void logException(Throwable exception, String msg) {
        if (LogService.getInstance().isLoggable(LogLevel.Warning)) {
            String mainMsg = (exception != null) ? exception.toString() : "Exception!";
            writeLog(0, msg, mainMsg, null, exception);
        }
    }

    public static void logExceptionWithMessage(Throwable exception, String msg, String subMsg) {
        if (LogService.getInstance().isLoggable(LogLevel.Warning)) {
            String mainMsg = (exception != null) ? exception.toString() : "Exception!";
            writeLog(0, msg, mainMsg, subMsg, exception);
        }
    }

    public static void logNotReached(String msg) {
        if (LogService.getInstance().isLoggable(LogLevel.Warning)) {
            // Type 2 with no exception, so the stack of the calling thread is recorded instead.
            writeLog(2, msg, null, null, null);
        }
    }

    public static void logNotReachedWithMessage(String msg, String desc) {
        if (LogService.getInstance().isLoggable(LogLevel.Warning)) {
            writeLog(2, msg, null, desc, null);
        }
    }

    public static void logNotReached(Throwable exception, String msg) {
        if (LogService.getInstance().isLoggable(LogLevel.Warning)) {
            String mainMsg = (exception != null) ? exception.toString() : "Exception!";
            writeLog(2, msg, mainMsg, null, exception);
        }
    }

    public static void logNotReachedWithMessage(Throwable exception, String msg, String desc) {
        if (LogService.getInstance().isLoggable(LogLevel.Warning)) {
            String mainMsg = (exception != null) ? exception.toString() : "Exception!";
            writeLog(2, msg, mainMsg, desc, exception);
        }
    }

    public static void logDebug(String tag, String msg, String body) {
        // Gated on the Warning level but sent at the Debug level, without a stack or any on-screen
        // display.
        if (LogService.getInstance().isLoggable(LogLevel.Warning)) {
            LogService.getInstance().sendLog(LogLevel.Debug.level, tag, msg, body, null);
        }
    }

    /**
     * type 0 is an exception, 1 an assert, 2 unreachable code and 3 debug, as the handler's titles
     * show; only 1 is logged as an error, the rest as warnings, and 4 only toasts.
     */
    public static void writeLog(
            int type,
            String tag,
            String mainMsg,
            String desc,
            Throwable exception) {

        // Such a tag suppresses the call entirely: e.g. "Sync_NO_SERVER_LOGGING" is neither sent
        // nor shown, even in debuggable builds.
        if (tag != null && tag.contains("_NO_SERVER_LOGGING")) {
            return;
        }

        StringBuilder sb = StringBuilderPool.obtain();
        if (mainMsg != null && mainMsg.length() > 0) {
            sb.append(mainMsg).append("\n");
        }

        if (desc != null && desc.length() > 0) {
            // The blank line after desc separates it from the stack below.
            sb.append(desc).append("\n\n");
        }

        if (exception != null) {
            // A given exception's own trace is used; without one, the current thread's stack is
            // walked, dropping getStackTrace's frames and every frame whose text contains this
            // class's package name, so classes of the same package are hidden too.
            String stackTrace = Log.getStackTraceString(exception);
            sb.append(stackTrace).append("\n");
        } else {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            for (StackTraceElement o : stackTrace) {
                String str = o.toString();
                if (str.contains("VMStack.getThreadStackTrace") ||
                        str.contains("java.lang.Thread.getStackTrace") ||
                        str.contains(Logger.class.getPackage().getName())) {
                    continue;
                }

                sb.append("  at ").append(str).append("\n");
            }
        }

        String fullMsg = StringBuilderPool.recycle(sb);
        LogLevel level = (type == 1) ? LogLevel.Error : LogLevel.Warning;

        // A null tag is sent as "NoTag" and a null mainMsg as ""; the full text, stack included,
        // goes as the body.
        LogService.getInstance().sendLog(level.level, tag == null ? "NoTag" : tag, mainMsg == null ? "" : mainMsg, fullMsg, null);
        // A debuggable build also shows the report on screen, through the handler.
        if ((AppUtils.getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            handler.obtainMessage(type, fullMsg).sendToTarget();
        }
    }

    public static final Handler handler;

    static {
        // Main-looper handler, so writeLog may run on any thread while dialogs, toasts and
        // notifications are made on the UI thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Activity a = BaseApplication.currentActivity;
                String text = (String) msg.obj;
                Application ctx = AppUtils.getApplication();
                switch (msg.what) {
                    case 0:
                    case 1:
                    case 2:
                    case 3: {
                        // Without a current activity the text falls back to a toast on the
                        // application context, since a dialog needs an activity.
                        if (a != null){
                            new AlertDialog.Builder(a).setTitle((msg.what == 0) ? "Exception!" : ((msg.what == 1) ? "Assert failed!" : ((msg.what == 2) ? "Not Reached!" : "Debug!")))
                                    .setMessage(text)
                                    .setCancelable(true)
                                    .show();
                        } else if (ctx != null) {
                            Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
                        }

                        // The notification is posted in both cases, keeping the text reachable
                        // after the dialog or toast is gone.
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
     * The notification text is only the report, but the viewer opened by a tap gets a header of
     * time, manufacturer/model, package and version before the report.
     */
    public static void showCrashNotification(final Context ctx, String report) {
        // Create the message
        StringBuilder message = new StringBuilder();
        Date CurDate = new Date(System.currentTimeMillis());
        message.append(DateFormat.getDateTimeInstance().format(CurDate));
        message.append("\n");
        message.append(Build.MANUFACTURER);
        message.append("/");
        message.append(Build.MODEL);
        message.append("\n");
        try {
            // Retrieve version name and version code
            message.append(ctx.getPackageName());
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            message.append(" [").append(pi.versionName).append("] (").append(pi.versionCode).append(")")
                    .append("\n");
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the header keeps the package name but has no version
            // line.
            e.printStackTrace();
        }
        message.append("\n").append(report);

        // 创建启动Intent
        Intent intent = TestViewerActivity.createTextIntent(ctx, "DebugUtils", message.toString());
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
        NotificationManager notManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the report's hash, so an identical report replaces its earlier notification
        // rather than stacking.
        notManager.notify(report.hashCode(), notification);
    }
}
