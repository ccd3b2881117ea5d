/*
 * Holds one MJVideoJniProxy, created at class load and returned to every caller.
 */
package com.melrora.video.shared;

import com.melrora.videosdk.MJVideoJniProxy;

public final class JniProxyHolder {
	private static MJVideoJniProxy jniProxy = new MJVideoJniProxy();
	public static MJVideoJniProxy getJniProxy(){
		return jniProxy;
	}
}
