/*
 * Holds state for a MediaCodec decoder tied to an MJVideoJniProxy. setJniObject is native, and
 * setCodecInfos swaps the candidate codec entries while holding lock.
 */
package com.melrora.video.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.melrora.videosdk.MJVideoJniProxy;

import java.nio.ByteBuffer;

public class MediaCodecDecoder2
{
	MediaCodec codec = null;
	
	ByteBuffer[] inputBuffers = null;
	
	ByteBuffer[] outputBuffers = null;
	
	MediaFormat format = null;
	
	Object lock = new Object();
	
	int inputIndex = -1;
	
	int outputIndex = -1;
	
	long timestamp = 0;
	
	ByteBuffer buffer = null;
	
	MJVideoJniProxy jniProxy = null;
	
	CodecEntry[] codecInfos = null;
	
	String codecName = null;
	
	String mimeType = null;
	
	MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	
	public native void setJniObject(); 
	
	/**
	 * codecInfos stays null until setCodecInfos is called.
	 */
	public MediaCodecDecoder2(MJVideoJniProxy jniProxy)
	{		
		this.jniProxy = jniProxy;
		this.codecInfos = null;
	}
	
	public final void setCodecInfos(CodecEntry[] codecInfos) {
		
		synchronized (lock) {
			this.codecInfos = codecInfos;
		}
	}
	
}
