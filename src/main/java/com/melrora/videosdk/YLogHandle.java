package com.melrora.videosdk;

/**
 * Receives the lines Logger writes at error level.
 */
public interface YLogHandle {
	void write(String msg);
}
