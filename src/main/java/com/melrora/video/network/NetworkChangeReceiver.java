package com.melrora.video.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells its listener, on each connectivity change, whether the active network is connected.
 */
public final class NetworkChangeReceiver extends BroadcastReceiver {
	private INetworkStateListener listener = null;

	public final void setListener(INetworkStateListener listener) {
		this.listener = listener;
	}

	/**
	 * Drops the listener; a broadcast still on its way is then ignored.
	 */
	public final void release() {
		listener = null;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Read once into a local, so a release on another thread between the check and the call
		// cannot null it.
		INetworkStateListener l = listener;
		if (l == null) {
			return;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns null when no network is active, and that is reported as disconnected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		l.onNetworkStateChanged(info != null && info.isConnected());
	}
}
