/*
 * Static tables of MediaCodec color format codes, filled once in the class initializer.
 * supportedColorFormats is the public set that HardwareCodecConfig.tryCodec accepts when an
 * encoder entry has no preferred format, and the two narrower lists split the semi-planar and
 * planar families.
 */
package com.melrora.video.codec;

import android.media.MediaCodecInfo.CodecCapabilities;

import java.util.ArrayList;

public final class CodecColorFormats
{
	public static final ArrayList supportedColorFormats = new ArrayList();

	private static final ArrayList yuvColorFormats = new ArrayList();

	private static final ArrayList planarColorFormats = new ArrayList();



	/**
	 * The order of insertion does not affect which format tryCodec picks, because tryCodec only
	 * calls contains and walks the codec's own listed order.
	 */
	static
	{
		supportedColorFormats.add(Integer.valueOf(CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar));
		supportedColorFormats.add(Integer.valueOf(CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar));
		supportedColorFormats.add(Integer.valueOf(CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
		supportedColorFormats.add(Integer.valueOf(CodecCapabilities.COLOR_FormatYUV420Planar));
		supportedColorFormats.add(Integer.valueOf(CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar));
		supportedColorFormats.add(Integer.valueOf(CodecCapabilities.COLOR_FormatYUV420PackedPlanar));
		// Two raw integer codes are listed beside the named constants; the second one also appears
		// in the semi-planar list.
		supportedColorFormats.add(Integer.valueOf(2141391875));
		supportedColorFormats.add(Integer.valueOf(2141391876));

		yuvColorFormats.add(Integer.valueOf(CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar));
		yuvColorFormats.add(Integer.valueOf(CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar));
		yuvColorFormats.add(Integer.valueOf(CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
		yuvColorFormats.add(Integer.valueOf(CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar));
		yuvColorFormats.add(Integer.valueOf(2141391876));

		planarColorFormats.add(Integer.valueOf(CodecCapabilities.COLOR_FormatYUV420Planar));
		planarColorFormats.add(Integer.valueOf(CodecCapabilities.COLOR_FormatYUV420PackedPlanar));
	}
}
