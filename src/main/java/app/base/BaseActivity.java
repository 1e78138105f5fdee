/*
 * Base activity that passes its lifecycle events to registered LifecycleHolder objects, applies
 * the saved theme before creation, and enforces the passcode lock. The passcode timing depends on
 * PassCodeManager.leaveTime. onStop and onBackPressed stamp the current time, and onResume
 * compares against that time and then resets it to Long.MAX_VALUE. Permission results go first to
 * handlePermissionRequest, which subclasses can override, and otherwise to TaskConfig.client.
 */
package app.base;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.draroza.base.activity.PassCodeActivity;

import app.passcode.PassCodeManager;
import app.passcode.PassCodeMode;
import app.permission.PermissionResult;
import app.setting.AppConfig;
import app.task.TaskConfig;
import app.theme.apply.ThemeManager;
import app.ui.util.LifecycleHolder;
import app.ui.util.DialogHelper;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity {
    /**
     * Set at the start of onDestroy, before the holders are told, so isFinishingOrDestroyed
     * already reports true while they tear down.
     */
    public boolean destroyed;
    /**
     * Each holder receives pause, resume, post-create, back and destroy events in list order. A
     * holder must be added before onPostCreate runs to receive that call.
     */
    public final List<LifecycleHolder> adHolders = new ArrayList<>();
    public Context context;
    public final DialogHelper helper = new DialogHelper(this);

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    public boolean isFinishingOrDestroyed() {
        return destroyed || super.isFinishing();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return super.getMenuInflater();
    }

    @Override
    public void onBackPressed() {
        PassCodeManager passCodeManager = PassCodeManager.SingletonHolder.INSTANCE;
        // Stamps the leave time so that returning more than ten minutes later triggers the
        // passcode check in onResume.
        passCodeManager.leaveTime = System.currentTimeMillis();
        for (LifecycleHolder holder : adHolders) {
            holder.onBackPressed();
        }
        try {
            super.onBackPressed();
        } catch (IllegalStateException ignored) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = this;
        Pair<Integer, Integer> themeSize = ThemeManager.getInstance().sizePair;
        if (themeSize != null) {
            // The theme is set before super.onCreate so the window is built with it.
            setTheme(themeSize.first);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        this.destroyed = true;
        for (LifecycleHolder holder : adHolders) {
            holder.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up button closes this activity rather than navigating to a parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        for (LifecycleHolder holder : adHolders) {
            holder.onPause();
        }
        super.onPause();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        for (LifecycleHolder holder : adHolders) {
            holder.onPostCreate(savedInstanceState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionResult result = new PermissionResult(this, requestCode, permissions, grantResults);
        // Subclasses return true to consume the result. Otherwise it is dispatched through
        // TaskConfig.client.
        if (!handlePermissionRequest(result)) {
            TaskConfig.client.post(result);
        }
    }

    public boolean handlePermissionRequest(PermissionResult result) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        for (LifecycleHolder holder : adHolders) {
            holder.onResume();
        }
        PassCodeManager passCodeManager = PassCodeManager.SingletonHolder.INSTANCE;
        // Lock again after 10 minutes away from the app
        if (AppConfig.enabledPasscode.getValue() && System.currentTimeMillis() - passCodeManager.leaveTime >= 600000L
                && !(this instanceof PassCodeActivity)) {
            PassCodeActivity.start(this, PassCodeMode.Confirm);
        }
        // With leaveTime at Long.MAX_VALUE, now minus leaveTime is negative, so no lock fires
        // until onStop or onBackPressed stamps a new time.
        passCodeManager.leaveTime = Long.MAX_VALUE;
    }

    @Override
    public void onStop() {
        super.onStop();
        PassCodeManager passCodeManager = PassCodeManager.SingletonHolder.INSTANCE;
        passCodeManager.leaveTime = System.currentTimeMillis();
    }
}
