package app.ui;

import android.content.Context;

import f.h.e.g_2;

public class PackageStore extends g_2 {
	public PackageStore(Context context) {
        super(context, context.getPackageName());
	}
}
