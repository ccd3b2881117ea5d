package com.melrora.update;

import android.content.Context;

/**
 * One LibraryUpdater per process, initialised on the first call.
 */
public final class LibraryUpdaterSingleton {
    private static LibraryUpdater sUpdater = null;

    public static synchronized LibraryUpdater initAndGet(Context context) {
        // Under the class lock, initUpdate runs once, on first creation only.
        if (sUpdater == null) {
            sUpdater = new LibraryUpdater(context);
            sUpdater.initUpdate();
        }
        return sUpdater;
    }
}
