/*
 * Reads the current AudioManager routing and reports it to AudioParams as one output route. It
 * then logs a summary and writes four sdk_check records through MelroRa.writeLog. It returns with
 * no effect when AudioParams.inst() or the manager's audioManager is null.
 */
package com.melrora.audio;

import android.media.AudioManager;

import com.melrora.audio.cap.AudioParams;
import com.melrora.mediasdk.MelroRa;
import com.melrora.util.Logger;

final class RouteCheckTask implements Runnable
{
	final AudioDeviceManager controller;
	
	RouteCheckTask(AudioDeviceManager in)
	{
		controller = in;
	}
	
	@Override
	public final void run()
	{
		AudioParams audioParams = AudioParams.inst();
		if (audioParams == null)
		{
			return;
		}

		if(null == controller.audioManager) return;
		
		// The order sets precedence: speakerphone first, then Bluetooth SCO, then wired headset,
		// else inner speaker. SCO needs both the manager's tracked state CONNECTED and
		// isBluetoothScoOn.
		if (controller.audioManager.isSpeakerphoneOn())
			audioParams.changeAudioOutRoute(AudioParams.OUTROUTE_OUTERSPEAKER);
		else if (controller.bluetoothScoState == AudioManager.SCO_AUDIO_STATE_CONNECTED && controller.audioManager.isBluetoothScoOn())
			audioParams.changeAudioOutRoute(AudioParams.OUTROUTE_BLUETOOTHSCO);
		else if (controller.audioManager.isWiredHeadsetOn())
			audioParams.changeAudioOutRoute(AudioParams.OUTROUTE_WIREDHEADSET);
		else
			audioParams.changeAudioOutRoute(AudioParams.OUTROUTE_INNERSPEAKER);
		
		// The log's speaker label tests isBluetoothScoOn alone, without the tracked SCO state, so
		// it can read BT while the route chosen above is a different one.
		Logger.info(AudioDeviceManager.TAG,"check: mode=" + controller.audioManager.getMode()
			+ ",speaker:"
			+ (controller.audioManager.isSpeakerphoneOn() ? "on" : 
				(controller.audioManager.isBluetoothScoOn() ? "BT" :
					(controller.audioManager.isWiredHeadsetOn() ? "Headset" : "off")))
			+ ", " + controller.describePlayback() + ", " + controller.describeRecord());
		
		// Each record has the form "sdk_check, name, value, 0", with booleans written as 1 or 0;
		// for example mode 3 gives "sdk_check, mode, 3, 0".
		StringBuilder sb = new StringBuilder();
		sb.append("sdk_check"); sb.append(", ");
		sb.append("mode"); sb.append(", ");
		sb.append(controller.audioManager.getMode()); sb.append(", ");
		sb.append("0");
		MelroRa.writeLog(sb.toString());
		
		sb = new StringBuilder();
		sb.append("sdk_check"); sb.append(", ");
		sb.append("micType"); sb.append(", ");
		sb.append(controller.recordSource); sb.append(", ");
		sb.append("0");
		MelroRa.writeLog(sb.toString());
		
		sb = new StringBuilder();
		sb.append("sdk_check"); sb.append(", ");
		sb.append("ResetRecorder"); sb.append(", ");
		sb.append(ModelAudioProfiles.shouldResetRecorderOnTrackStart()?1:0); sb.append(", ");
		sb.append("0");
		MelroRa.writeLog(sb.toString());
		
		sb = new StringBuilder();
		sb.append("sdk_check"); sb.append(", ");
		sb.append("BluetoothSco"); sb.append(", ");
		sb.append(controller.audioManager.isBluetoothScoOn()?1:0); sb.append(", ");
		sb.append("0");
		MelroRa.writeLog(sb.toString());
	}
}
