package com.melrora.audio;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.melrora.audio.net.IRequestMSListener;
import com.melrora.video.network.INetworkStateListener;
import com.melrora.video.network.NetworkChangeReceiver;
import com.melrora.video.shared.DaemonLooper;

/**
 * Handle the network change, 
 * re-request the media server through 
 * network broadcast receiver 
 */
public final class NetworkChangeHandler implements INetworkStateListener {
	
	private NetworkChangeReceiver networkReceiver;
	/** Listener that requests a new media server. */
	IRequestMSListener requestMSListener;
	private Handler handler;
	
	/**
	 * A single instance is kept so that removeCallbacks can cancel a pending post of it.
	 */
	private Runnable reconnectTask = 
			new NetworkRetryTask(this);
	
	private Context context;
	/* The first broadcast after registering is skipped. */
	private boolean ignoreFirstEvent = true;
	/* Flag indicates whether it has been registered. */
	private boolean registered = false;
	
	/**
	 * The handler runs on the daemon looper, so the reconnect task runs on that thread, not on the
	 * broadcast thread.
	 */
	public NetworkChangeHandler(Context applicationContext) {
		context = applicationContext;
		networkReceiver = new NetworkChangeReceiver();
		handler = new Handler(DaemonLooper.getLooper());
	}
	
	/**
	 * Registering a connectivity receiver usually delivers the current state at once, so the flag
	 * is re-armed on every start.
	 */
	public final void start() {
		networkReceiver.setListener(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkReceiver, intentFilter);
        registered = true;
        ignoreFirstEvent = true;
	}
	
	/**
	 * Releases the receiver and drops a pending reconnect on every call, but unregisters only
	 * once, so repeated stop calls do not unregister twice.
	 */
	public final void stop() {
		networkReceiver.release();
		handler.removeCallbacks(reconnectTask);
		if(registered) {
			context.unregisterReceiver(networkReceiver);
			registered = false;
		}
	}
	
	public final void setRequestMSListener(IRequestMSListener listener) {
		requestMSListener = listener;
	}
	
	@Override
	public final void onNetworkStateChanged(boolean isConnected) {
		/*
		 * Skip the event delivered right after registering.
		 */
		if (ignoreFirstEvent) {
			ignoreFirstEvent = false;
			return;
		}
		// Cancel a pending reconnect
		handler.removeCallbacks(reconnectTask);
		if(isConnected) {
			// Waits 3 seconds after reconnecting before requesting a new media server. A
			// disconnect only cancels.
			handler.postDelayed(reconnectTask, 3*1000);
		}
	}
}
