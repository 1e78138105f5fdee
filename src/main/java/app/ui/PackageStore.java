package app.ui;

import android.content.Context;

import androidx.core.app.NotificationCompat;

public class PackageStore extends NotificationCompat.Builder {
	public PackageStore(Context context) {
        super(context, context.getPackageName());
	}
}
