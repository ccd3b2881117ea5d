/*
 * Run by NetworkChangeHandler's delayed reconnect; asks the listener, if one is set, for a new
 * media server.
 */
package com.melrora.audio;

final class NetworkRetryTask implements Runnable {
	final NetworkChangeHandler owner;
	NetworkRetryTask(NetworkChangeHandler caller) {
		owner = caller;
	}
	
	@Override
	public final void run() {
		if (owner.requestMSListener != null) {
			owner.requestMSListener.requestNewMS();
		}
	}
}
