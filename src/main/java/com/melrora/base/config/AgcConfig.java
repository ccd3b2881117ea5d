package com.melrora.base.config;

/**
 * Process-wide audio config: init() in MelroRa.createSdk creates it, release() drops it.
 * getInstance() never returns null, because MelroRa.release still asks it after release().
 */
public final class AgcConfig {
	private static AgcConfig sInstance = null;

	/** Volume levels of the AGC volume table, one per step up to the AGC limit. */
	private int maxVolume = 0;
	/** Jitter buffer bounds in ms, 0 until set. */
	private int jbMaxDelay = 0;
	private int jbMinDelay = 0;
	private boolean callAudioRs = true;
	private boolean keepServiceBound = false;
	private boolean lowVoiceSuppression = false;
	/** A one-to-one call watches that the peer is still there; a group call has no single peer. */
	private boolean peerAliveCheck = true;
	/**
	 * 10 * 1000 ms is 10 seconds.
	 */
	private int peerAliveCheckTimeout = 10 * 1000;

	/**
	 * Replaces any existing instance, so settings made on an instance from getInstance() before
	 * init() are lost.
	 */
	public static synchronized void init() {
		sInstance = new AgcConfig();
	}

	public static synchronized void release() {
		sInstance = null;
	}

	/**
	 * Before init() or after release() a config with the defaults answers.
	 */
	public static synchronized AgcConfig getInstance() {
		if (sInstance == null) {
			sInstance = new AgcConfig();
		}
		return sInstance;
	}

	public void setMaxVolume(int volume) {
		maxVolume = volume;
	}

	/** Entries in each section (earphone, loudspeaker) of the volume table. */
	public int getRefVolumeMax() {
		return maxVolume;
	}

	/**
	 * Always the same value as getRefVolumeMax.
	 */
	public int getVolumeInfoCount() {
		return maxVolume;
	}

	/**
	 * No argument: always sets 1000 ms. setJbMinDelay likewise always sets 80 ms.
	 */
	public void setJbMaxDelay() {
		jbMaxDelay = 1000;
	}

	public void setJbMinDelay() {
		jbMinDelay = 80;
	}

	public void disableCallAudioRs() {
		callAudioRs = false;
	}

	public boolean isKeepServiceBound() {
		return keepServiceBound;
	}

	/**
	 * Only a new instance turns the check back on.
	 */
	public void applyGroupCallConfig() {
		peerAliveCheck = false;
	}

	/** Whether the peer alive check is on (passed as melrora_enable_peer_alive_check's enable). */
	public boolean isPeerAliveCheckEnabled() {
		return peerAliveCheck;
	}

	/** ms of silence from the peer before it counts as not alive. */
	public int getPeerAliveCheckTimeout() {
		return peerAliveCheckTimeout;
	}

	public boolean isLowVoiceSuppressionEnabled() {
		return lowVoiceSuppression;
	}
}
