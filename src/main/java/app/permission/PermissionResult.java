/*
 * Summarizes one permission request for an activity: granted stays true only if every grant result
 * equals PERMISSION_GRANTED, and permanentlyDenied is set when the system offers no rationale for
 * at least one requested permission.
 */
package app.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

public class PermissionResult {
    public final Activity activity;
    public final int requestCode;
    public boolean granted = true;
    public boolean permanentlyDenied = false;

    public PermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        this.activity = activity;
        this.requestCode = requestCode;
        // The loop stops at the first non-granted entry; an empty grantResults array leaves
        // granted true.
        for (int grant : grantResults) {
            if (grant != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        for (String permission : permissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                permanentlyDenied = true;
                break;
            }
        }
    }

    /**
     * Compares by identity, so it is true only for the exact Activity instance passed to the
     * constructor.
     */
    public boolean isFrom(Activity activity) {
        return this.activity == activity;
    }
}
