package app.ui.util;

import android.os.Bundle;

/**
 * Lifecycle calls that BaseActivity forwards to its holders; each does nothing unless overridden.
 */
public abstract class LifecycleHolder {
    public void onBackPressed() {
    }

    public void onDestroy() {
    }

    public void onPause() {
    }

    public void onPostCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }
}
