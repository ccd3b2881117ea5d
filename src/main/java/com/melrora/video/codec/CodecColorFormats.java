package com.melrora.video.codec;

import java.util.ArrayList;

/**
 * Color format lists; the high values are vendor-specific formats without framework names.
 */
public final class CodecColorFormats
{
	/**
	 * Raw list of Integer; callers must box values with Integer.valueOf before calling contains.
	 */
	public static final ArrayList supportedColorFormats = new ArrayList();

	private static final ArrayList yuvColorFormats = new ArrayList();

	private static final ArrayList planarColorFormats = new ArrayList();



	/**
	 * Order in supportedColorFormats does not matter for tryCodec, which walks the codec's own
	 * list and accepts the first member found.
	 */
	static
	{
		supportedColorFormats.add(Integer.valueOf(2130706688)); // MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar
		supportedColorFormats.add(Integer.valueOf(2141391872)); // MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar
		supportedColorFormats.add(Integer.valueOf(21)); // MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
		supportedColorFormats.add(Integer.valueOf(19)); // MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
		supportedColorFormats.add(Integer.valueOf(39));
		supportedColorFormats.add(Integer.valueOf(20));
		supportedColorFormats.add(Integer.valueOf(2141391875));
		supportedColorFormats.add(Integer.valueOf(2141391876));

		// Semi-planar and packed layouts, kept apart from the planar formats below.
		yuvColorFormats.add(Integer.valueOf(2130706688)); // MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar
		yuvColorFormats.add(Integer.valueOf(2141391872)); // MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar
		yuvColorFormats.add(Integer.valueOf(21)); // MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
		yuvColorFormats.add(Integer.valueOf(39));
		yuvColorFormats.add(Integer.valueOf(2141391876));

		planarColorFormats.add(Integer.valueOf(19)); // MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
		planarColorFormats.add(Integer.valueOf(20));
	}
}
