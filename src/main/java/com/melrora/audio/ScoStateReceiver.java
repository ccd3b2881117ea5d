/*
 * Tracks Bluetooth SCO audio state from broadcasts in the manager's bluetoothScoState. It wakes
 * every thread waiting on scoConnectLock when a connect arrives, or on scoDisconnectLock when a
 * disconnect arrives.
 */
package com.melrora.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import com.melrora.util.Logger;

final class ScoStateReceiver extends BroadcastReceiver
{

	final AudioDeviceManager controller;
	
	ScoStateReceiver(AudioDeviceManager in)
	{
		super();
		controller = in;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		// A missing extra yields -1, which falls through to the last branch.
		int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
		Logger.verbose(AudioDeviceManager.TAG,"BluetoothSco broadcast received, state = " + AudioDeviceManager.scoStateName(state));

		if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED)
		{
			controller.bluetoothScoState = AudioManager.SCO_AUDIO_STATE_CONNECTED;
			synchronized(controller.scoConnectLock)
			{
				controller.scoConnectLock.notifyAll();
			}
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && state == AudioManager.SCO_AUDIO_STATE_CONNECTING)
		{
			// CONNECTING is kept only on API 14 or later; on older releases that value reaches the
			// last branch and is stored as -1 like any unknown value.
			controller.bluetoothScoState = AudioManager.SCO_AUDIO_STATE_CONNECTING;
		}
		else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
		{
			controller.bluetoothScoState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
			synchronized(controller.scoDisconnectLock)
			{
				controller.scoDisconnectLock.notifyAll();
			}
		}
		else
		{
			controller.bluetoothScoState = -1;
		}
	}
}
