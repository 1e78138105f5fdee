/*
 * Application class that publishes itself in a static field, creates the default notification
 * channel, and tracks whether the app is in the foreground. Activity resume and pause callbacks
 * post runnables on AppHandlers.mainHandler. A resume cancels any pending background runnable and
 * posts the foreground one, while a pause posts the background runnable after five seconds.
 * foregroundState records the last reported state, so stateListeners hear each change only once.
 */
package app.base;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;

import com.draroza.screenshottouch.R;

import app.task.AppHandlers;

import java.util.ArrayList;

public class BaseApplication extends Application {
    public static BaseApplication instance;

    @Override
    public void onCreate() {
        // Assigned before super.onCreate so that code run from here on can reach the application
        // through instance.
        instance = this;
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the package name. On API 26 and later, notifications must be
            // posted to a channel.
            NotificationChannel channel = new NotificationChannel(getPackageName(), getString(R.string.channel_name_default), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
                AppHandlers.mainHandler.removeCallbacks(onBackgroundRunnable);
                AppHandlers.mainHandler.post(onForegroundRunnable);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                currentActivity = null;
                // skipNextPause lets a caller stop exactly one pause from counting as leaving the
                // app. The flag clears itself after that pause.
                if (skipNextPause) {
                    skipNextPause = false;
                    return;
                }
                AppHandlers.mainHandler.removeCallbacks(onForegroundRunnable);
                // The five-second delay absorbs switches between activities. If A pauses and B
                // resumes within that time, the resume removes this runnable before it runs, so no
                // background event fires.
                AppHandlers.mainHandler.postDelayed(onBackgroundRunnable, 5000L);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }

            public int startedActivities = 0;

            public final Runnable onBackgroundRunnable = new Runnable() {
                @Override
                public void run() {
                    // foregroundState is -1 until the first report, 0 for background and 1 for
                    // foreground. A repeated post of the current state is ignored.
                    if (foregroundState == 0) {
                        return;
                    }
                    foregroundState = 0;
                    for (AppStateListener stateListener : stateListeners) {
                        stateListener.onBackground();
                    }
                }
            };

            public final Runnable onForegroundRunnable = new Runnable() {
                @Override
                public void run() {
                    if (foregroundState == 1) {
                        return;
                    }
                    foregroundState = 1;
                    for (AppStateListener stateListener : stateListeners) {
                        stateListener.onForeground();
                    }
                }
            };
        });
    }

    /**
     * Called by ProviderRegistry.getProvider on each cache miss for the given type.
     */
    public Object getProvider(ProviderRegistry.ProviderType providerType) {
        throw null;
    }

    public ArrayList<AppStateListener> stateListeners = new ArrayList<>();
    public int foregroundState = -1;
    public boolean skipNextPause = false;
    /**
     * Holds the resumed activity and is null between a pause and the next resume.
     */
    public static Activity currentActivity;
}
