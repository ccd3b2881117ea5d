/*
 * Forwards each connection-status code to the JJMediaCallback given at construction through
 * OnMediaMsgCode, then prints it to standard output.
 */
package com.melrora.mediasdk;

final class ConnectionStatusRelay implements MelroRa.OnMediaConnectionStatusListener {

	final JJMediaCallback callback;

	ConnectionStatusRelay(JJMediaCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void onMediaConnectionStatusChange(int connectionStatus) {
		callback.OnMediaMsgCode(connectionStatus);
		System.out.println("==========connectionStatus" + connectionStatus);
	}

}
