/*
 * Handles wired headset plug broadcasts. It records plug state, mic presence and name on the
 * shared manager, mirrors them into AudioParams' headset status, and schedules a
 * HeadsetRecheckTask one second later through the manager's handler. The headsetRecheckPending
 * flag folds a burst of broadcasts into one recheck.
 */
package com.melrora.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melrora.audio.cap.AudioParams;
import com.melrora.util.Logger;

final class HeadsetPlugReceiver extends BroadcastReceiver 
 {
	
	final AudioDeviceManager controller;
	
	HeadsetPlugReceiver(AudioDeviceManager in)
	{
		super();
		controller = in;
	}
	
	@Override  
	public final void onReceive(Context context, Intent intent) 
	{  
		// A broadcast without a state extra is ignored entirely, and so schedules no recheck.
		if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) && intent.hasExtra("state"))  
		{
			controller.headsetState = intent.getIntExtra("state", -1);
			AudioParams audioParams = AudioParams.inst();

			if (controller.headsetState == 1)
			{
				controller.headsetMicState = intent.getIntExtra("microphone", -1);
				controller.headsetName = intent.getStringExtra("name");
				
				// A missing microphone extra gives -1, which is treated like 0, a headset without
				// mic.
				if (controller.headsetMicState == 1)
				{
					audioParams.setHeadsetStatus(AudioParams.HEADSETSTATUS_WITH_MIC);
				}
				else
				{
					audioParams.setHeadsetStatus(AudioParams.HEADSETSTATUS_WITHOUT_MIC);
				}
				
				Logger.warn(AudioDeviceManager.TAG, "Headset \"" + controller.headsetName + "\" with" + (controller.headsetMicState == 1 ? "" : "out") + " mic has just been pluged in");				
			}
			else
			{
				// The unplug log shows the previous name and mic state before they are reset; any
				// state other than 1, including -1, counts as unplugged and is stored as 0.
				Logger.warn(AudioDeviceManager.TAG, "Headset \"" + controller.headsetName + "\" with" + (controller.headsetMicState == 1 ? "" : "out") + " mic has just been unpluged");
				controller.headsetState = 0;
				controller.headsetMicState = 0;
				controller.headsetName = "";
				audioParams.setHeadsetStatus(AudioParams.HEADSETSTATUS_NO_HEADSET);
			}
			
			Logger.debug(AudioDeviceManager.TAG, "mHeadsetState=" + controller.headsetState + ", mHeadsetHasMic=" + controller.headsetMicState + ", mHeadsetName=" + controller.headsetName);
			if (!controller.headsetRecheckPending)
			{
				controller.headsetRecheckPending = true;
				controller.handler.postDelayed(new HeadsetRecheckTask(this), 1000);
			}
		}
	}
			
}
