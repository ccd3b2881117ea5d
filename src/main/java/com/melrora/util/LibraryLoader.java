package com.melrora.util;

import android.content.Context;

/**
 * Loads a native library shipped with the app, when no updated copy is loaded.
 */
public final class LibraryLoader {

	public static boolean load(Context context, String libName, ClassLoader classLoader) {
		try {
			System.loadLibrary(libName);
			return true;
		} catch (UnsatisfiedLinkError e) {
			Logger.error("yy-biz", "load library " + libName + " failed", e);
			return false;
		}
	}
}
