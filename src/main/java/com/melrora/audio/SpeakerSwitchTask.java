/*
 * Chooses the output path for the manager. It uses speakerphone mode, or Bluetooth SCO when SCO is
 * available and both bluetoothManaged and bluetoothAutoToggle are set, or else the blocking
 * earphone fallback. It then runs switchTask inline on this thread and pushes the play stream's
 * current and maximum volume into AudioParams. Last, it calls finishSpeakerSwitch.
 */
package com.melrora.audio;

import com.melrora.audio.cap.AudioParams;
import com.melrora.util.Logger;

final class SpeakerSwitchTask implements Runnable 
{
	final AudioDeviceManager controller;
	
	SpeakerSwitchTask(AudioDeviceManager in)
	{
		controller = in;
	}
	
	@Override
	public final void run()
	{
		if (controller.audioManager.isSpeakerphoneOn()) 
		{				
			Logger.verbose(AudioDeviceManager.TAG, "Using outer speaker profile");
			controller.setForceModeAsDriverMode();
			
		} 
		else if (controller.isBluetoothScoAvailable() && controller.bluetoothManaged && controller.bluetoothAutoToggle)
		{
			Logger.debug(AudioDeviceManager.TAG, "mAM.isBluetoothScoOn():" + controller.audioManager.isBluetoothScoOn() + ", getBluetoothScoState()" + controller.getBluetoothScoState());
			controller.setBluetoothScoOn();
		}
		else
		{
			controller.fallbackToEarphoneBlocked();
		}
		
		Logger.verbose(AudioDeviceManager.TAG, "Switched, isBluetoothScoOn():" + controller.audioManager.isBluetoothScoOn() + ",getBluetoothScoState()=" + controller.getBluetoothScoState());
		controller.switchTask.run();
		
		AudioParams.inst().changeSystemVol(controller.audioManager.getStreamVolume(controller.getPlayStream()),
				controller.audioManager.getStreamMaxVolume(controller.getPlayStream()));
		
		// On the first run it blocks this thread for one second before checkMode; an interrupt
		// only ends the wait early.
		if (controller.firstRun)			
		{
			// Wait 1s before checking the mode.
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
			}
			controller.checkMode();
		}
		
		controller.finishSpeakerSwitch();
	}
}
