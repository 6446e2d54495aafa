/*
 * Holds the application context for process-wide use; only the first non-null context passed to
 * init is kept, and getContext returns null until then.
 */
package com.solretra.core.context;

import android.annotation.SuppressLint;
import android.content.Context;

public final class AppContext {

	@SuppressLint("StaticFieldLeak")
	private static Context appContext;

	public static void init(Context context) {
		if (context != null && !isInitialized()) {
			appContext = context.getApplicationContext();
		}
	}

	public static boolean isInitialized() {
		return appContext != null;
	}

	public static Context getContext() {
		return appContext;
	}

}
