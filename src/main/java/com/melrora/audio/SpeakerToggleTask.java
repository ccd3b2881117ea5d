/*
 * Toggles the speakerphone on and then off, with a forced mode update in between, only when
 * firstCall and the toggleSpeakerOnFirstCall setting are both true.
 */
package com.melrora.audio;

import com.melrora.util.Logger;
import com.melrora.util.SdkEnvironment;

final class SpeakerToggleTask implements Runnable
 {
	final AudioDeviceManager controller;
	
	SpeakerToggleTask(AudioDeviceManager in)
	{
		controller = in;
	}

	@Override
	public final void run()
	{
		if(AudioDeviceManager.firstCall && SdkEnvironment.CONFIG.toggleSpeakerOnFirstCall)
		{
			if( null != controller.audioManager)
			{
				// With a null audioManager nothing happens, and onSpeakerToggled is not called
				// either.
				controller.audioManager.setSpeakerphoneOn(true);
				controller.forceUpdateAudioMode();
				controller.audioManager.setSpeakerphoneOn(false);
				AudioDeviceManager.onSpeakerToggled();
				Logger.warn(AudioDeviceManager.TAG, "Switch Speaker On then Off .");
			}
		}
		
	}
}
