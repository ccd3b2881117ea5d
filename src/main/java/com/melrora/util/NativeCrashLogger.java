package com.melrora.util;

import android.content.Context;

/**
 * Tells the native engine where to write its crash logs: the app's files dir.
 */
public final class NativeCrashLogger {

	public static void init(Context context) {
		// getFilesDir is the app's private internal storage, so writing there needs no storage
		// permission.
		nativeInit(context.getFilesDir().getPath());
	}

	private static native void nativeInit(String crashLogDir);
}
