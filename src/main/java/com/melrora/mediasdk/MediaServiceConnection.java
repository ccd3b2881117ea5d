package com.melrora.mediasdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.melrora.util.Logger;

/**
 * Binds MelroRa to its service: fills mServiceImpl and mIsBound on connect and clears them on
 * disconnect.
 */
final class MediaServiceConnection implements ServiceConnection {
	final MelroRa media;

	MediaServiceConnection(MelroRa media) {
		this.media = media;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Logger.info("yy-media", "[melrora]connected with melrora service.");
		// The cast only holds for a local binder; a binder from another process would throw
		// ClassCastException.
		MediaBinder binder = (MediaBinder) service;
		media.mServiceImpl = binder.service;
		media.mIsBound = true;

		// Runs after mServiceImpl and mIsBound are set, so handleServiceConnected sees the bound
		// state.
		media.handleServiceConnected();

	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Logger.info("yy-media", "[melrora]disconnected with melrora service.");
		media.mIsBound = false;
		media.mServiceImpl = null;

	}

}
