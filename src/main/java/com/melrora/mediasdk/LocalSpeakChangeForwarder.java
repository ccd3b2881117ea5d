/*
 * Turns the engine's local-speaking status into a speaker-status callback for the current user and
 * room. It reports true only when the status equals 1; every other value reports false.
 */
package com.melrora.mediasdk;

final class LocalSpeakChangeForwarder implements MelroRa.LocalSpeakChangeListener {
		final JJMediaCallback callback;
		LocalSpeakChangeForwarder(JJMediaCallback callback) { this.callback = callback; }
		
		@Override
		public final void onLocalSpeakChange(int status) {
			if (status == 1) {
				callback.OnSpeakerStatus(JJMediaSDK.userid, JJMediaSDK.sendRoomId, true);
			}
			else {
				callback.OnSpeakerStatus(JJMediaSDK.userid, JJMediaSDK.sendRoomId, false);
			}
		}
}
