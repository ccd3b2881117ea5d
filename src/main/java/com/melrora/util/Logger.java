/*
 * Static logging front end over android.util.Log. While started is set, every call first hands the
 * message to LogCollector, and only then writes to logcat if the priority passes level. Verbose
 * through warn also need enabled or Log.isLoggable for the tag. Error skips that check and copies
 * the text to logHandle when one is set, and wtf always writes. Each method returns Log's result,
 * or 0 when the message is suppressed.
 */
package com.melrora.util;

import android.util.Log;

import com.melrora.videosdk.YLogHandle;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class Logger {
	/**
	 * Minimum priority that is written. At its initial Log.ERROR value, verbose through warn are
	 * dropped whatever enabled says, because each needs level at or below its own priority.
	 */
	private static int level = Log.ERROR; 

	private static boolean enabled = false;
	
	private static boolean started = false;

	private static YLogHandle logHandle = null;

	/**
	 * Collection happens before the level check, so a message that is suppressed here still
	 * reaches LogCollector.
	 */
	public static int verbose(String tag, String msg) {
		if(started){
			LogCollector.collect(tag, msg);
		}
		if (level <= Log.VERBOSE && (enabled || Log.isLoggable(tag, Log.VERBOSE))) {
			return Log.v(tag, msg);
		} else {
			return 0;
		}
	}

	public static int verbose(String tag, String msg, Throwable tr) {
		if(started){
			LogCollector.collect(tag, msg);
		}
		if (level <= Log.VERBOSE && (enabled || Log.isLoggable(tag, Log.VERBOSE))) {
			return Log.v(tag, msg, tr);
		} else {
			return 0;
		}
	}

	public static int info(String tag, String msg) {
		if(started){
			LogCollector.collect(tag, msg);
		}
		if (level <= Log.INFO && (enabled || Log.isLoggable(tag, Log.INFO))) {
			return Log.i(tag, msg);
		} else {
			return 0;
		}
	}

	public static int info(String tag, String msg, Throwable tr) {
		if(started){
			LogCollector.collect(tag, msg);
		}
		if (level <= Log.INFO && (enabled || Log.isLoggable(tag, Log.INFO))) {
			return Log.i(tag, msg, tr);
		} else {
			return 0;
		}
	}

	public static int debug(String tag, String msg) {
		if(started){
			LogCollector.collect(tag, msg);
		}
		if (level <= Log.DEBUG && (enabled || Log.isLoggable(tag, Log.DEBUG))) {
			return Log.d(tag, msg);
		} else {
			return 0;
		}
	}

	public static int debug(String tag, String msg, Throwable tr) {
		if(started){
			LogCollector.collect(tag, msg);
		}
		if (level <= Log.DEBUG && (enabled || Log.isLoggable(tag, Log.DEBUG))) {
			return Log.d(tag, msg, tr);
		} else {
			return 0;
		}
	}

	public static int warn(String tag, String msg) {
		if(started){
			LogCollector.collect(tag, msg);
		}
		if (level <= Log.WARN && (enabled || Log.isLoggable(tag, Log.WARN))) {
			return Log.w(tag, msg);
		} else {
			return 0;
		}
	}

	public static int warn(String tag, String msg, Throwable tr) {
		if(started){
			LogCollector.collect(tag, msg);
		}
		if (level <= Log.WARN && (enabled || Log.isLoggable(tag, Log.WARN))) {
			return Log.w(tag, msg, tr);
		} else {
			return 0;
		}
	}

	public static int error(String tag, String msg) {
		if(started){
			LogCollector.collect(tag, msg);
		}
		if (level <= Log.ERROR) {
			if (Logger.logHandle != null) {
				Logger.logHandle.write(tag + ":" + msg);
			}
			return Log.e(tag, msg);
		} else {
			return 0;
		}
	}

	/**
	 * The handle receives the message plus the full stack trace printed into a string, while
	 * logcat receives the throwable itself.
	 */
	public static int error(String tag, String msg, Throwable tr) {
		if(started){
			LogCollector.collect(tag, msg);
		}
		if (level <= Log.ERROR) {
			if (Logger.logHandle != null) {
				StringWriter sw = new StringWriter();
				tr.printStackTrace(new PrintWriter(sw));
				Logger.logHandle.write(tag + ":" + msg + "\n" + sw.toString());
			}
			return Log.e(tag, msg, tr);
		} else {
			return 0;
		}
	}

	public static int wtf(String tag, String msg) {
		if(started){
			LogCollector.collect(tag, msg);
		}
		return Log.wtf(tag, msg);
	}

	/**
	 * Synchronized so that concurrent callers stop LogCollector only once; calling it when not
	 * started does nothing.
	 */
	public synchronized static void stop() {
		if(started){
			started = false;
			LogCollector.stop();
		}
	}
}
