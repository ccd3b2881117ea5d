package com.melrora.mediasdk;

/**
 * Static state the JJ relays read, and the hook-up of a caller's JJMediaCallback to a MelroRa.
 */
public final class JJMediaSDK {
	/**
	 * Process-wide: a second setCallback overwrites uid and room for all relays.
	 */
	static int userid = 0;
	static int sendRoomId = 0;
	/** Last round's speakers, ten slots, 0 for an empty one; kept by SpeakerChangeRelay. */
	static int[] speakerUsers = new int[10];
	/**
	 * Set only through setPlayFileCallback. Null until then.
	 */
	static MelroRa.onKaraokePlayerStatusListener playFileCb = null;

	/**
	 * Keeps uid and room for the relays and registers them on media, which must be created: the
	 * setters drop listeners before createSdk.
	 */
	public static void setCallback(MelroRa media, JJMediaCallback callback, int uid, int roomId) {
		userid = uid;
		sendRoomId = roomId;
		// uid and room are stored before the relays are registered, so a relay that fires at once
		// already sees them.
		media.setOnSpeakerChangeListener(new SpeakerChangeRelay(callback));
		media.setLocalSpeakChangeListener(new LocalSpeakChangeForwarder(callback));
		media.setMediaReadyListener(new ConnectionStatusRelay(callback));
		media.setKaraokePlayerStatusListener(new KaraokeStatusRelay());
	}

	public static void setPlayFileCallback(MelroRa.onKaraokePlayerStatusListener cb) {
		playFileCb = cb;
	}
}
