/*
 * Passes each line to Logger under the caller's tag, with only debug lines gated by a process-wide
 * switch.
 */
package com.melrora.update;

import com.melrora.util.Logger;

/**
 * The updater's log; debug lines pass only after LibraryUpdater.enableDebug(true).
 */
final class UpdateLog {
    /**
     * Static and off by default, so one switch covers every caller in the process.
     */
    private static boolean sDebug = false;

    static void setDebug(boolean debug) {
        sDebug = debug;
    }

    static void info(String tag, String msg) {
        Logger.info(tag, msg);
    }

    static void debug(String tag, String msg) {
        if (sDebug)
            Logger.debug(tag, msg);
    }

    static void warn(String tag, String msg) {
        Logger.warn(tag, msg);
    }

    static void error(String tag, String msg) {
        Logger.error(tag, msg);
    }
}
