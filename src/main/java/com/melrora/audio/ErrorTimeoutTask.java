/*
 * Runnable that clears the manager's errorPending flag, restores the forced mode, logs the timeout
 * and reports MEDIA_RECORDER_DEVICE_ERROR through notifyRecorderStatus.
 */
package com.melrora.audio;

import com.melrora.mediasdk.MelroRa;
import com.melrora.util.Logger;

final class ErrorTimeoutTask implements Runnable
{
	final AudioDeviceManager controller;
	
	ErrorTimeoutTask(AudioDeviceManager in)
	{
		controller = in;
	}
	
	@Override
	public final void run()
	{
		controller.errorPending = false;
		controller.restoreForcedMode();
		Logger.error(AudioDeviceManager.TAG,"10s timeout after error notified.");
		controller.notifyRecorderStatus(MelroRa.MEDIA_RECORDER_DEVICE_ERROR);
	}

}
