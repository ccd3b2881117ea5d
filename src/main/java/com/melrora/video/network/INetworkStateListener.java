/*
 * Callback that NetworkChangeReceiver invokes with whether the active network is connected.
 */
package com.melrora.video.network;

public interface INetworkStateListener {
	void onNetworkStateChanged(boolean connected);
}
