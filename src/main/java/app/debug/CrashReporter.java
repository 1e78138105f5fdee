/*
 * handler is an uncaught-exception handler that logs the crash and, when enabled is set, builds a
 * text report of time, device, app version, build date, OS level and locale. When Fatal logging is
 * on it sends the crash to LogService and blocks the crashing thread until the send reports back
 * or 30 seconds pass; if the sent flag is still false, CrashReportActivity is started with the
 * cause and the report. It then hands the crash to previousHandler.
 */
package app.debug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import app.util2.AppUtils;

import com.draroza.base.activity.CrashReportActivity;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class CrashReporter {
    public static Class<? extends Activity> crashActivity;
    public static boolean enabled = true;
    public static Thread.UncaughtExceptionHandler previousHandler;
    public static Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            Log.e("Crash", "", e);
            if (enabled) {

                final Context ctx = AppUtils.getApplication();
                // Build a crash report
                StringBuilder report = new StringBuilder();
                Date CurDate = new Date(System.currentTimeMillis());
                report.append(DateFormat.getDateTimeInstance().format(CurDate));
                report.append("\n");
                report.append(Build.MANUFACTURER);
                report.append(" ");
                report.append(Build.MODEL);
                report.append(" ");
                report.append(Build.DISPLAY);
                report.append("\n");
                // If the package lookup fails, none of the app, build date, OS or locale lines are
                // added, since the exception comes before the first of them.
                try {
                    PackageManager pm = ctx.getPackageManager();
                    PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
                    report.append("App: ").append(ctx.getPackageName())
                            .append(" ").append(pi.versionName)
                            .append(" (").append(pi.versionCode).append(")");
                    report.append("\n");
                    report.append("Build datetime:");
                    report.append(AppUtils.getBuildDate());
                    report.append("\n");
                    report.append("OS Version:");
                    report.append(Build.VERSION.SDK_INT);
                    report.append("\n");
                    report.append("OS Locale: ").append(Locale.getDefault().toString());
                    report.append("\n");
                } catch (PackageManager.NameNotFoundException e1) {
                    e1.printStackTrace();
                }

                String stackTrace = Log.getStackTraceString(e);
                // The sent log carries only the exception text and stack trace; the device report
                // built above is used only in the fallback intent.
                if (LogService.getInstance().isLoggable(LogLevel.Fatal)) {
                    // 阻塞
                    LogService logService = LogService.getInstance();
                    AtomicBoolean sent = new AtomicBoolean(false);
                    CountDownLatch latch = new CountDownLatch(1);
                    logService.send(logService.createLog(LogLevel.Fatal.level, "CRASH", e.toString(), stackTrace),
                            new BlockingLogCallback(logService, latch, sent));
                    try {
                        // The callback holds the latch and the flag; waiting stops at the first
                        // countdown or after 30 seconds, and an interrupt is ignored, so an
                        // unanswered send delays the crash by about that long.
                        latch.await(30L, TimeUnit.SECONDS);
                    } catch (Exception ignored) {
                    }
                    // A crash the backend did not take is offered to the user to send again.
                    if (!sent.get()) {
                        ctx.startActivity(new Intent(ctx, CrashReportActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra("cause", e.toString()).putExtra("trace", report + stackTrace).putExtra("file_path", ""));
                    }
                }
            }
            // Runs whether or not enabled is set; previousHandler must be assigned before a crash
            // arrives, or this line throws NullPointerException.
            previousHandler.uncaughtException(t, e);
        }
    };
}
