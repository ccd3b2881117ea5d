/*
 * Lazily starts one shared HandlerThread named "daemon" on the first request and hands out its
 * Looper.
 */
package com.melrora.video.shared;

import android.os.HandlerThread;
import android.os.Looper;

public final class DaemonLooper {
	private static HandlerThread daemonThread = new HandlerThread("daemon");
	private static boolean started = false;
	public synchronized static Looper getLooper(){
		if(!started){
			daemonThread.start();
			started = true;
		}
		// HandlerThread.getLooper blocks until the started thread has created its looper.
		return daemonThread.getLooper();
	}

}
