/*
 * Runs the delayed speaker type recheck, then clears the pending flag so the next plug broadcast
 * can schedule another.
 */
package com.melrora.audio;

final class HeadsetRecheckTask implements Runnable
{
	final HeadsetPlugReceiver receiver;
	
	HeadsetRecheckTask(HeadsetPlugReceiver in)
	{
		receiver = in;
	}
	
	@Override
	public final void run()
	{
		receiver.controller.changeSpeakerType();
		receiver.controller.headsetRecheckPending = false;
	}
}
