/*
 * Receives the Bluetooth HEADSET profile proxy and stores it on the shared AudioDeviceManager. It
 * looks up the proxy's connectAudio and disconnectAudio methods by reflection, then wakes one
 * thread waiting on the manager's proxyLock. On disconnect it clears the proxy and both method
 * handles.
 */
package com.melrora.audio;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import com.melrora.util.Logger;

final class BluetoothProfileListener implements BluetoothProfile.ServiceListener
{

	final AudioDeviceManager controller;
	
	BluetoothProfileListener(AudioDeviceManager in)
	{
		controller = in;
	}
	
	@Override
	public final void onServiceConnected(int profile, BluetoothProfile proxy)
	{				 
		// Other profiles are ignored, so proxyLock is signalled only once a headset proxy is
		// stored.
		if (profile == BluetoothProfile.HEADSET)
		{								
			controller.bluetoothHeadset = (BluetoothHeadset) proxy;
			// getDeclaredMethod searches only the proxy's runtime class, not its superclasses; a
			// missing method leaves that handle null instead of failing the connection.
			Class bt = controller.bluetoothHeadset.getClass();
			try
			{
				controller.connectAudioMethod = bt.getDeclaredMethod("connectAudio");
				controller.connectAudioMethod.setAccessible(true);
			}
			catch (NoSuchMethodException e)
			{
				Logger.warn(AudioDeviceManager.TAG,"No such method exception:" + e);
				controller.connectAudioMethod = null;
			}

			try
			{
				controller.disconnectAudioMethod = bt.getDeclaredMethod("disconnectAudio");
				controller.disconnectAudioMethod.setAccessible(true);
			}
			catch (NoSuchMethodException e) 
			{				
				Logger.warn(AudioDeviceManager.TAG,"No such method exception:" + e);
				controller.disconnectAudioMethod = null;
			}
			
			Logger.debug(AudioDeviceManager.TAG,"received a bluetooth headset proxy");
			
			// The lock must be held for notify to be legal, and notify wakes a single waiter, not
			// all of them.
			synchronized(controller.proxyLock)
			{
				controller.proxyLock.notify();
			}
		}
	}

	@Override
	public final void onServiceDisconnected(int profile)
	{
		// All three fields are cleared whatever the profile argument is.
		controller.bluetoothHeadset = null;
		controller.connectAudioMethod = null;
		controller.disconnectAudioMethod = null;
		Logger.debug(AudioDeviceManager.TAG,"received a bluetooth headset proxy disconnect message");
	}
}
