package com.melrora.audio.cap;

/**
 * OpenSL play settings preset for a model: sample rate in Hz, buffer sizes in bytes.
 */
final class OpenslPresetParams {
	/**
	 * All final: a preset never changes after construction.
	 */
	final int sampleRate;
	final int minBufferSize;
	final int ringBufferSize;
	final AudioParams owner;

	OpenslPresetParams(AudioParams owner, int sampleRate, int minBufferSize, int ringBufferSize) {
		this.owner = owner;
		this.sampleRate = sampleRate;
		this.minBufferSize = minBufferSize;
		this.ringBufferSize = ringBufferSize;
	}
}
