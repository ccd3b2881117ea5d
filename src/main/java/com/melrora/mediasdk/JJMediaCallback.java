package com.melrora.mediasdk;

/**
 * Implemented by the caller to receive speaker status and media status codes from the JJ relays.
 */
public interface JJMediaCallback {

	/**
	 * Called through the relays that JJMediaSDK.setCallback registers.
	 */
	void OnSpeakerStatus(int uid, int roomId, boolean speaking);

	void OnMediaMsgCode(int code);
}
