/*
 * Holds state for a MediaCodec encoder tied to an MJVideoJniProxy, with a native setJniObject hook
 * and a setter for candidate codec entries.
 */
package com.melrora.video.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.melrora.util.Logger;
import com.melrora.videosdk.MJVideoJniProxy;

public class MediaCodecEncoder2 {
	
	/**
	 * Field initializers, including jniProxy = null below, run before this constructor body, so
	 * the assignment made here is the one that remains.
	 */
	public MediaCodecEncoder2(MJVideoJniProxy jniProxy){
		Logger.error("yy-audio", "MediaCodecEncoder2 init");
		this.jniProxy = jniProxy;
		this.codecInfos = null;
	}
	
	public final void setCodecInfos(CodecEntry[] codecInfos) {
	
			this.codecInfos = codecInfos;
	}

	MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	CodecEntry[] codecInfos;
	
	public native void setJniObject();
	
	/**
	 * Public copy of MediaFormat.KEY_I_FRAME_INTERVAL, the format key for the key frame interval.
	 */
	public final String frameIntervalKey = MediaFormat.KEY_I_FRAME_INTERVAL;	
	int encoderIndex = -1;
	String encoderName = null;
	String mimeType = null;
	int profile = 0;
	Object lock = new Object();
	int inputIndex = 0;
	int outputIndex = 0;
	int width = 0;
	int height = 0;
	int colorFormat = 0;
	int bitrate = 0;
	int frameRate = 0;
	boolean running = false;
	boolean started = false;
	boolean stopped = false;
	CodecPlaceholder placeholder = null;
	int frameCount = 0;
	float scale = 1;
	final int maxFrames = 3;
	int keyFrameCount = 0;
	int retryCount = 0;
	boolean hasCodecInfo = false;
	boolean usesSurface = false;
	boolean configured = false;	
	MJVideoJniProxy jniProxy = null;	
	float speed = 1.0f;
	int errorCount = 0;
	
}
