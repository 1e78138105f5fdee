/*
 * Sets up the application process at startup. getProvider returns the screenshot database for the
 * DbHelper type and null for every other type. onCreate registers a receiver for the user-present
 * broadcast, puts CrashReporter's handler in front of the previous default uncaught-exception
 * handler, and initializes the mobile ads SDK.
 */
package com.draroza.screenshot;

import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.ads.MobileAds;
import com.draroza.screenshot.activity.MainActivity;

import app.base.BaseApplication;
import app.base.ProviderRegistry;
import app.debug.CrashReporter;
import app.screenshot.ScreenshotDatabase;
import app.control.CaptureStartReceiver;

public class MyApplication extends BaseApplication {

    public final CaptureStartReceiver userPresentReceiver = new CaptureStartReceiver();

    @Override
    public Object getProvider(ProviderRegistry.ProviderType type) {
        if (type == ProviderRegistry.ProviderType.DbHelper) {
            return ScreenshotDatabase.getInstance();
        } else {
            return null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(userPresentReceiver, filter);

        // crash handling
        CrashReporter.crashActivity = MainActivity.class;
        // The old handler must be saved before the next line replaces it; in the reverse order
        // this would capture CrashReporter.handler itself.
        CrashReporter.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(CrashReporter.handler);

        // Ads
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
    }
}
