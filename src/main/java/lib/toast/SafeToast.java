package lib.toast;

import android.content.Context;
import android.widget.Toast;

import me.drakeet.support.toast.ToastCompat;

/**
 * A toast that can't crash the app when the system drops its window token (a known fault of
 * Android 7.1). Set it up and show it through the toast field.
 */
public class SafeToast {
    public final Toast toast;

    public SafeToast(Toast toast) {
        this.toast = toast;
    }

    public static SafeToast makeText(Context context, CharSequence text, int duration) {
        return new SafeToast(ToastCompat.makeText(context, text, duration));
    }
}
