/*
 * Debug screen whose rows are answered by commandListener: each row key selects a test action,
 * such as a background run of CrashTrigger, a version check shown in a dialog, a thrown
 * LoggedError, or toasts reporting which LogService levels are loggable. The activity hands that
 * handler out through getActionHandler, and onCreate sets the layout to test_main before the base
 * class builds the screen.
 */
package com.draroza.base.activity;

import com.draroza.screenshottouch.R;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;

import com.draroza.base.view.CommonSettingsView;

import app.debug.LogLevel;
import app.debug.LogService;
import app.debug.LoggedError;
import app.ui.dialog.Dialogs;
import app.passcode.CrashTrigger;
import app.passcode.LayoutTitleActivity;
import app.passcode.TestInfoCallback;
import app.setting.Setting;
import app.tableview.SettingActionHandler;
import app.task.AppHandlers;
import app.task.CallbackAdapter;
import app.ui.DeviceUtil;
import app.update.VersionData;

import app.util2.AppUtils;

public class TestActivity extends LayoutTitleActivity {
    /**
     * Compares the key against fixed strings in turn; a key that none of them match goes to the
     * superclass handler, so rows without a test case keep the default behaviour.
     * CommonSettingsView.onClick reaches this handler through getActionHandler when its context is
     * a SettingActionHandler.HandlerFactory.
     */
    public final SettingActionHandler commandListener = new SettingActionHandler(this) {
        @Override
        public void handleAction(final String key, final Setting setting, final CommonSettingsView settingsView, final String action) {
            if ("test_logging".equals(key)) {
                CrashTrigger crashTrigger = CrashTrigger.instance;
                // The runnable is queued on the shared executor together with the stack trace
                // captured here, on the clicking thread, at the moment of the click; the toast
                // below follows at once and does not wait for the task.
                AppHandlers.executor.execute(new AppHandlers.TracedRunnable(crashTrigger, Thread.currentThread().getStackTrace()));
                AppUtils.showToast("Plz confirm base-backend dashboard", false, Gravity.NO_GRAVITY);

            } else if ("test_version".equals(key)) {
                // The callback expects its result to be a VersionData; a failure is shown as a
                // dialog holding the exception text instead.
                LogService.getInstance().checkVersion(new CallbackAdapter() {
                    @Override
                    public void deliverResult(Object result) {
                        VersionData versionData = (VersionData) result;
                        Dialogs.showMessage(context, versionData.toString());
                    }

                    @Override
                    public void deliverError(Exception ex) {
                        Dialogs.showMessage(context, "checkVersion failed\n" + ex.toString());
                    }
                });

            } else if ("test_crash".equals(key)) {
                // Thrown straight out of handleAction, so it travels up through the click that
                // triggered it.
                throw new LoggedError("test", new RuntimeException("crash"));

            } else if ("test_debug_utils".equals(key)) {
                AppUtils.showToast("all ok", false, Gravity.NO_GRAVITY);

            }

            else if ("test_promotion".equals(key)) {
                startPromotion(TestActivity.this);


            } else if ("test_can_send_warn".equals(key)) {
                // Two toasts are posted one after the other, one per level.
                AppUtils.showToast("debug: " + LogService.getInstance().isLoggable(LogLevel.Debug), false, Gravity.NO_GRAVITY);
                AppUtils.showToast("warning: " + LogService.getInstance().isLoggable(LogLevel.Warning), false, Gravity.NO_GRAVITY);
            } else if ("test_can_send_error".equals(key)) {
                AppUtils.showToast("error: " + LogService.getInstance().isLoggable(LogLevel.Error), false, Gravity.NO_GRAVITY);
            } else if ("test_can_send_fatal".equals(key)) {
                AppUtils.showToast("fatal: " + LogService.getInstance().isLoggable(LogLevel.Fatal), false, Gravity.NO_GRAVITY);
            } else {
                super.handleAction(key, setting, settingsView, action);
            }
        }
    };

    public static void startPromotion(TestActivity activity) {
        {
            // Hands the activity to a TestInfoCallback, which DeviceUtil.execute receives along
            // with the literal argument.
            DeviceUtil.execute("a", new TestInfoCallback(activity));
        }
    }

    public static Context contextForPromotion(TestActivity activity) {
        return activity.context;
    }

    public static Context contextForLogging(TestActivity activity) {
        return activity.context;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place while the base class's
        // onCreate runs.
        layoutResId = R.layout.test_main;
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public SettingActionHandler getActionHandler() {
        // Returns the same handler instance on every call.
        return commandListener;
    }
}
