package com.melrora.audio.net;

/**
 * Asked for a new media server, e.g. after the network came back.
 */
public interface IRequestMSListener {
	/**
	 * Takes no argument, so the request carries no server choice.
	 */
	void requestNewMS();
}
