package com.melrora.audio.cap;

/**
 * The native engine's audio processing switches.
 */
public final class AudioProcessConfig {
	/**
	 * Native: calls fail until the engine library is loaded.
	 */
	public static native void enableAGC(boolean enable);

	public static native void enableAecm(boolean enable);

	public static native void setAecmRoutingMode(int mode);
}
