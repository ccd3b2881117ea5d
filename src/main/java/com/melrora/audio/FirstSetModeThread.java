/*
 * Applies an audio mode once, either on this background thread or directly on the caller's thread,
 * depending on isWaitingForPrevious(2). The thread polls every 100 ms until that wait ends or
 * cancel stops it. It then sets the mode, refreshes the manager's view and marks stream 2
 * finished.
 */
package com.melrora.audio;

import android.media.AudioManager;

import com.melrora.util.Logger;

final class FirstSetModeThread extends Thread
{
	final AudioDeviceManager controller;

	// 0: not started, 1: running, 2: finished
	public int state = 0;
	private int mode = AudioManager.MODE_NORMAL;
	private boolean stopped = false;
	
	FirstSetModeThread(AudioDeviceManager in)
	{
		super();
		controller = in;
	}
	
	@Override
	public final void run()
	{
		while (!stopped)
		{
			if (controller.isWaitingForPrevious(2))
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
				}
			}
			else
			{
				if (controller.audioManager != null)
				{
					int oldMode = controller.audioManager.getMode();
					controller.audioManager.setMode(mode);
					controller.refreshAudioMode();
					Logger.debug(AudioDeviceManager.TAG, "First setMode: prevMode:" + oldMode + ", currMode:" + controller.audioManager.getMode());
				}
				controller.markStreamFinished(2);
				break;
			}
		}
		
		// State becomes 2 even when cancel ends the loop before any mode was set.
		stopped = true;
		state = 2;
	}

	public final void requestMode(int m)
	{
		// A Thread can be started only once, so a second request while the wait is still on is
		// refused by the state check.
		if (controller.isWaitingForPrevious(2))
		{
			if (state == 0)
			{
				mode = m;
				state = 1;
				stopped = false;

				try
				{
					start();
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				Logger.warn(AudioDeviceManager.TAG,"FirstSetModeThread is already running or finished");
			}			
		}
		else
		{
			controller.setAudioMode(m);
			state = 2;
		}
	}
	
	
	public final void cancel()
	{
		if (!stopped)
		{
			stopped = true;
			interrupt();
			try
			{
				join(1000);
			}
			catch (Exception e)
			{
			}
		}
	}
}
