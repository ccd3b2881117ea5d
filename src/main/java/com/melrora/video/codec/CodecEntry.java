/*
 * Mutable record of one codec choice, where -1 and null mean not chosen yet.
 */
package com.melrora.video.codec;

public final class CodecEntry {
	String encoderName = null;
	int colorFormat = -1;
	String mimeType = null;
	String decoderName = null;
	int profile = -1;
	int typeFlag = 0;
}
