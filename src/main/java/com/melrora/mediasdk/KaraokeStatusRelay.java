/*
 * Passes karaoke start and stop events, with their int argument, to JJMediaSDK.playFileCb, and
 * drops each event while that callback is null.
 */
package com.melrora.mediasdk;

final class KaraokeStatusRelay implements MelroRa.onKaraokePlayerStatusListener {

	@Override
	public final void onStart(int userContext) {
		if (JJMediaSDK.playFileCb != null) {
			JJMediaSDK.playFileCb.onStart(userContext);
		}
	}

	@Override
	public final void onStop(int userContext) {
		if (JJMediaSDK.playFileCb != null) {
			JJMediaSDK.playFileCb.onStop(userContext);
		}
	}

}
