/*
 * Sends a bare command message, with what set to 12000, through a Messenger supplied by the video
 * side, and logs instead of throwing when none is set or sending fails.
 */
package com.melrora.video;

import android.os.Message;
import android.os.Messenger;

import com.melrora.util.Logger;

public final class VideoMessenger {

	private Messenger messenger;

	/** The video side hands in the messenger that receives sendSimpleCmd. */
	public final void setMessenger(Messenger messenger) {
		this.messenger = messenger;
	}

	public final void sendSimpleCmd() {
		if (messenger==null) {
			Logger.warn("yy-biz", "sendSimpleCmd: null mMessenger");
			return;
		}
		
		if (messenger != null){
			try {
				Message msg = Message.obtain(null, 12000);
				messenger.send(msg);
			} catch (Exception e) {
				Logger.error("yy-biz", "send message to Video CallBack failed",e);
			}
		}
	}
}
