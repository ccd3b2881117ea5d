/*
 * Per-model codec table row: colorFormats and mimeTypes are parallel arrays matched by index, and
 * both directions start enabled.
 */
package com.melrora.video.codec;

final class ModelCodecInfo {
	int[] colorFormats;
	String[] mimeTypes;
	boolean encodeEnabled;
	boolean decodeEnabled;
	final HardwareCodecConfig owner;

	ModelCodecInfo(HardwareCodecConfig owner, int[] colorFormats,
			String[] mimeTypes) {
		this.owner = owner;
		this.colorFormats = colorFormats;
		this.mimeTypes = mimeTypes;
		this.encodeEnabled = true;
		this.decodeEnabled = true;
	}
}
