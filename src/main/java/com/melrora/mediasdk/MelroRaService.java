/*
 * Runs as a bound Android service for the media engine. Below JELLY_BEAN_MR2, onCreate looks up
 * startForeground and stopForeground by reflection, falls back to setForeground if that lookup
 * fails, and then enters the foreground with a blank notification. Binding returns a MediaBinder
 * built around this instance. onDestroy stops foreground mode only when foregroundActive is set.
 */
package com.melrora.mediasdk;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.IBinder;

import com.melrora.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

public class MelroRaService extends Service {
	private final static Class[] booleanParamTypes = new Class[] { boolean.class };
	private final static Class[] startForegroundParamTypes = new Class[] { int.class, Notification.class };
	private final static Class[] stopForegroundParamTypes = new Class[] { boolean.class };

	private Method setForegroundMethod;
	private Method startForegroundMethod;
	private Method stopForegroundMethod;
	private Object[] setForegroundArgs = new Object[1];
	private Object[] startForegroundArgs = new Object[2];
	private Object[] spareArgs = new Object[1];

	/**
	 * Invocation and access errors are logged here rather than passed back to onCreate.
	 */
	private void invokeMethod(Method method, Object[] arguments) {
		try {
			method.invoke(this, arguments);
		}
		catch (InvocationTargetException e) {
			Logger.error("yy-biz", "invokeMethod", e);
		}
		catch (IllegalAccessException e) {
			Logger.error("yy-biz", "invokeMethod", e);
		}
	}

	private final IBinder binder = new MediaBinder(this);

	private AtomicBoolean foregroundActive = new AtomicBoolean(false);

	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		super.onCreate();

		// Reflection runs only below JELLY_BEAN_MR2; on newer versions onCreate does no foreground
		// setup.
		if (VERSION.SDK_INT < VERSION_CODES.JELLY_BEAN_MR2) {
			try {
				startForegroundMethod = getClass().getMethod("startForeground", startForegroundParamTypes);
				stopForegroundMethod = getClass().getMethod("stopForeground", stopForegroundParamTypes);
			}
			catch (NoSuchMethodException e) {
				// Both are cleared together so that the branch below takes the setForeground path.
				startForegroundMethod = stopForegroundMethod = null;
				Logger.error("yy-biz", "", e);
				try {
					setForegroundMethod = getClass().getMethod("setForeground", booleanParamTypes);
				}
				catch (NoSuchMethodException e1) {
					Logger.error("yy-biz", "", e1);
				}
			}
			if (startForegroundMethod != null) {
				// Id 1024 and an empty Notification match the (int, Notification) signature looked
				// up above.
				startForegroundArgs[0] = Integer.valueOf(1024);
				startForegroundArgs[1] = new Notification();
				invokeMethod(startForegroundMethod, startForegroundArgs);
			}
			else {
				setForegroundArgs[0] = true;
				invokeMethod(setForegroundMethod, setForegroundArgs);
			}
		}
		Logger.info("yy-media", "[YYMediaService]created.");
	}

	@SuppressLint("NewApi")
	@Override
	public void onDestroy() {
		Logger.info("yy-media", "[YYMediaService]destroying..");

		super.onDestroy();

		if (foregroundActive.get()) {
			// stopForeground(true) also removes the notification; resetting the flag keeps a
			// repeated destroy from stopping twice.
			stopForeground(true);
			foregroundActive.set(false);
		}
		Logger.info("yy-media", "[YYMediaService]destroyed.");
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.info("yy-media", "[YYMediaService]on bind by melrora client.");
		return binder;
	}

}
