/*
 * Wraps runtime permission checks and requests, plus a jump to the app's system details screen.
 * The check methods report every permission as held below Android M, where no runtime grant step
 * exists. requestPermissions checks first and asks the system only when something is missing, so a
 * result callback follows only a false return. Settings launches log failures instead of throwing.
 */
package app.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.debug.LegacyLogger;

import app.util2.AppUtils;

public class PermissionUtils {
    public final static String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Uses the application context rather than an activity, returns true for an empty array, and
     * stops at the first permission that is not granted.
     */
    @Deprecated
    public static boolean hasPermissions(String[] permissions) {
        boolean allow = true;
        Context context = AppUtils.getApplication();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    allow = false;
                    break;
                }
            }
        }
        return allow;
    }

    @Deprecated
    public static boolean hasPermission(String permission) {
        return hasPermission(AppUtils.getApplication(), permission);
    }

    /**
     * Follows the same rule as the array form for a single permission: below M the answer is
     * always true.
     */
    public static boolean hasPermission(Context context, String permission) {
        boolean allow = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allow = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return allow;
    }

    /**
     * Returns true without prompting when all permissions are already held; otherwise starts the
     * system prompt and returns false, and the answer is delivered to the activity under
     * requestCode.
     */
    public static boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
        boolean allow = hasPermissions(permissions);
        if (!allow) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
        return allow;
    }

    public static boolean hasStoragePermissions() {
        return hasPermissions(storagePermissions);
    }

    public static void openAppSettings(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            context.startActivity(intent);
        } catch (Exception ex) {
            LegacyLogger.logException(ex);
        }
    }

    /**
     * A requestCode above zero launches for a result; 0 or a negative code, for example 0, falls
     * back to a plain startActivity.
     */
    public static void openAppSettings(Activity activity, int requestCode) {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            if (requestCode > 0) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
        } catch (Exception ex) {
            LegacyLogger.logException(ex);
        }
    }
}
