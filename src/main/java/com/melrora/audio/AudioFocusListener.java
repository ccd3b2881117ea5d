/*
 * Translates Android audio focus callbacks into the integer focusState on the shared
 * AudioDeviceManager, and logs each change under that manager's tag. Every gain variant collapses
 * to 1, while permanent, transient and duckable losses stay distinct as 0, 2 and 3.
 */
package com.melrora.audio;

import android.media.AudioManager;

import com.melrora.util.Logger;

final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener
{
	final AudioDeviceManager controller;
	AudioFocusListener(AudioDeviceManager in)
	{
		controller = in;
	}

  	@Override
 	public final void onAudioFocusChange(int focusMode)
    {
		// focusState encodes focus as 0 lost, 1 any gain, 2 transient loss, 3 transient loss
		// that may duck. Unknown values leave it unchanged.
		switch(focusMode) 
		{
			case AudioManager.AUDIOFOCUS_GAIN:
				Logger.debug(AudioDeviceManager.TAG,"AUDIOFOCUS_GAIN");
				controller.focusState = 1;
				break;

			case AudioManager.AUDIOFOCUS_LOSS:
				Logger.debug(AudioDeviceManager.TAG,"AUDIOFOCUS_LOSS");
				controller.focusState = 0;
				break;

			// Both transient losses keep their own codes, unlike gains, so a reader of focusState
			// can tell a plain pause from a loss where lowering volume would be enough.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:			
				Logger.debug(AudioDeviceManager.TAG,"AUDIOFOCUS_LOSS_TRANSIENT");
				controller.focusState = 2;
				break;
				
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				Logger.debug(AudioDeviceManager.TAG,"AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
				controller.focusState = 3;
				break;
				
			// Transient gains are stored the same as a full gain, so focusState cannot show
			// whether a grant is temporary or permanent.
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:			
				Logger.debug(AudioDeviceManager.TAG,"AUDIOFOCUS_GAIN_TRANSIENT");
				controller.focusState = 1;
				break;

			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:			
				Logger.debug(AudioDeviceManager.TAG,"AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
				controller.focusState = 1;
				break;

			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
				Logger.debug(AudioDeviceManager.TAG,"AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE");
				controller.focusState = 1;
				break;
				
			default:
				Logger.debug(AudioDeviceManager.TAG,"UNKNOWN AUDIOFOCUS: " + focusMode);
				break;
		}
		 
	}
}
