/*
 * Builds app notifications that always target a channel named after the package.
 */
package app.ui;

import android.content.Context;

import androidx.core.app.NotificationCompat;

public class NotificationBuilder extends NotificationCompat.Builder {
	public NotificationBuilder(Context context) {
        // On Android 8.0 and later, a channel with this ID must already be registered.
        super(context, context.getPackageName());
	}
}
