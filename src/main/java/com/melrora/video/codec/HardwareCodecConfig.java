/*
 * Decides which hardware video encoders and decoders to use on this device. The constructor first
 * builds bit masks (1 for avc, 2 for software h265, 4 for hevc) from a per-model table keyed by
 * Build.MODEL, lets SdkEnvironment.CONFIG override them, and drops value 2 on unsuited CPUs. Only
 * then does it probe MediaCodecList for avc and hevc codecs and publish the matches in encoders
 * and decoders. A failed probe clears its bit, so encoderConfig and decoderConfig end up
 * describing what was actually found.
 */
package com.melrora.video.codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.melrora.util.CPUFeatures;
import com.melrora.util.Logger;
import com.melrora.util.SdkEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class HardwareCodecConfig {
	/**
	 * Stays null when the mask is 0 or the SDK check fails; otherwise it holds one entry per codec
	 * found, and the array may be empty.
	 */
	public CodecEntry[] encoders = null;
	public CodecEntry[] decoders = null;
	/**
	 * Raw map from model string to ModelCodecInfo; lookups use Build.MODEL exactly, so case and
	 * spacing must match.
	 */
	private Map modelCodecs = new HashMap();
	private int encoderConfig = 0;
	private int decoderConfig = 0;
	private static Boolean supported = null;

	/**
	 * Whether the Android version supports MediaCodec (API 16 or later); cached after the first call.
	 */
	public static boolean isSdkSupported() {
		if (supported != null) {
			return supported.booleanValue();
		} else {
			supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
			return supported.booleanValue();
		}
	}
	
	/**
	 * Order matters: the init methods must fill the masks before the create methods read them.
	 * Each table entry enables both directions through ModelCodecInfo's default flags.
	 */
	public HardwareCodecConfig() {
		// Default codec configs
		modelCodecs.put("MI 4W", new ModelCodecInfo(this, new int[] { 21,
				21 }, new String[] { "video/avc", "video/sw_h265" }));

		modelCodecs.put("MI 4C", new ModelCodecInfo(this, new int[] { 21,
				21 }, new String[] { "video/avc", "video/sw_h265" }));

		modelCodecs.put("MI 4LTE", new ModelCodecInfo(this, new int[] { 21,
				21 }, new String[] { "video/avc", "video/sw_h265" }));

		modelCodecs.put("MI 3C", new ModelCodecInfo(this, new int[] { 21,
				21 }, new String[] { "video/avc", "video/sw_h265" }));

		modelCodecs.put("MI 3W", new ModelCodecInfo(this, new int[] { 21,
				21 }, new String[] { "video/avc", "video/sw_h265" }));

		modelCodecs.put("MI NOTE LTE", new ModelCodecInfo(this, new int[] { 21,
				21 }, new String[] { "video/avc", "video/sw_h265" }));

		modelCodecs.put("Mi-4c", new ModelCodecInfo(this, new int[] { 21,
				21 }, new String[] { "video/avc", "video/sw_h265" }));

		modelCodecs.put("MI NOTE Pro", new ModelCodecInfo(this, new int[] { 21,
				21 }, new String[] { "video/avc", "video/hevc" }));

		initEncoderConfig();
		initDecoderConfig();

		createEncoders();
		createDecoders();
	}

	/**
	 * Example: "MI 4W" lists avc and sw_h265, giving 1|2 = 3. A nonzero CONFIG value without the
	 * high bit replaces that value completely, and the CPU checks below may then clear value 2,
	 * leaving 1.
	 */
	private void initDecoderConfig() {
		ModelCodecInfo codecInfo = null;
		if ((codecInfo = (ModelCodecInfo) modelCodecs.get(Build.MODEL)) != null) {
			for (int i = 0; i < codecInfo.mimeTypes.length; i++) {
				if (codecInfo.mimeTypes[i].equals("video/avc")
						&& codecInfo.decodeEnabled)
					decoderConfig |= 1;
				if (codecInfo.mimeTypes[i].equals("video/hevc")
						&& codecInfo.decodeEnabled)
					decoderConfig |= 4;
				if (codecInfo.mimeTypes[i].equals("video/sw_h265")
						&& codecInfo.decodeEnabled)
					decoderConfig |= 2;
			}
		}

		// The high bit of the configured value disables all hardware decoders
		if ((SdkEnvironment.CONFIG.videoDecoderConfig & 0x80000000) != 0) {
			decoderConfig = 0;
		} else if (SdkEnvironment.CONFIG.videoDecoderConfig != 0) {
			decoderConfig = SdkEnvironment.CONFIG.videoDecoderConfig;
		}

		int fam = CPUFeatures.getCpuFamily();
		// Software h265 (bit 2) is kept only on 32-bit ARM, x86 and MIPS, and on 64-bit MIPS.
		if ((fam != CPUFeatures.FAMILY_MIPS) && (fam != CPUFeatures.FAMILY_X86) && (fam != CPUFeatures.FAMILY_ARM)
				&& (fam != CPUFeatures.FAMILY_MIPS64)) {
			// -3 is ~2, so this clears only the software h265 value and keeps avc and hevc.
			decoderConfig &= -3;
		}

		// Decoding keeps software h265 only with at least two CPUs and a maximum frequency, as
		// reported by CPUFeatures, of 1000000 or more; encoding below needs three CPUs and
		// 1350000.
		if (CPUFeatures.getCpuCount() < 2 || CPUFeatures.getMaxCpuFrequency() < 1000000) {
			decoderConfig &= -3;
		}

		// Logged at error level so that it passes Logger's default ERROR threshold.
		Logger.error("HardwareCodec",
				new StringBuilder().append("initDecoderConfig videoDecodecConfig=")
						.append(SdkEnvironment.CONFIG.videoDecoderConfig).append(",decoderCfg=")
						.append(decoderConfig).toString());
	}

	/**
	 * Mirrors initDecoderConfig, but uses the encode flag and stricter CPU limits. A model absent
	 * from the table starts from 0, so only CONFIG can enable encoding on it.
	 */
	private void initEncoderConfig() {
		ModelCodecInfo codecInfo = null;
		if ((codecInfo = (ModelCodecInfo) modelCodecs.get(Build.MODEL)) != null) {
			for (int i = 0; i < codecInfo.mimeTypes.length; i++) {
				if (codecInfo.mimeTypes[i].equals("video/avc")
						&& codecInfo.encodeEnabled)
					encoderConfig |= 1;
				if (codecInfo.mimeTypes[i].equals("video/hevc")
						&& codecInfo.encodeEnabled)
					encoderConfig |= 4;
				if (codecInfo.mimeTypes[i].equals("video/sw_h265")
						&& codecInfo.encodeEnabled)
					encoderConfig |= 2;
			}

		}

		// The high bit of the configured value disables all hardware encoders
		if ((SdkEnvironment.CONFIG.videoEncoderConfig & 0x80000000) != 0) {
			encoderConfig = 0;
		} else if (SdkEnvironment.CONFIG.videoEncoderConfig != 0) {
			encoderConfig = SdkEnvironment.CONFIG.videoEncoderConfig;
		}

		int fam = CPUFeatures.getCpuFamily();
		if ((fam != CPUFeatures.FAMILY_MIPS) && (fam != CPUFeatures.FAMILY_X86) && (fam != CPUFeatures.FAMILY_ARM)
				&& (fam != CPUFeatures.FAMILY_MIPS64)) {
			encoderConfig &= -3;
		}

		if (CPUFeatures.getCpuCount() < 3 || CPUFeatures.getMaxCpuFrequency() < 1350000) {
			encoderConfig &= -3;
		}

		Logger.error("HardwareCodec",
				new StringBuilder().append("initEncoderConfig videoEncodecConfig=")
						.append(SdkEnvironment.CONFIG.videoEncoderConfig).append(",encoderCfg=")
						.append(encoderConfig).toString());
	}

	/**
	 * Returns the model table's format at the same index as mime, or -1, then lets a nonzero
	 * CONFIG value override it for avc or hevc. Example: on "MI 4W", avc yields 21, while hevc is
	 * not listed and yields -1 unless hevcColorFormat is set. A result of -1 later means any
	 * format in CodecColorFormats.supportedColorFormats.
	 */
	private int getColorFormat(String mime) {
		int retval = -1;
		ModelCodecInfo codecInfo = null;
		if ((codecInfo = (ModelCodecInfo) modelCodecs.get(Build.MODEL)) != null) {
			for (int i = 0; i < codecInfo.mimeTypes.length; i++) {
				if (codecInfo.mimeTypes[i].equals(mime)) {
					retval = codecInfo.colorFormats[i];
					break;
				}
			}
		}
		if ("video/avc".equals(mime)) {
			if (SdkEnvironment.CONFIG.avcColorFormat != 0)
				retval = SdkEnvironment.CONFIG.avcColorFormat;
		} else if ("video/hevc".equals(mime)) {
			if (SdkEnvironment.CONFIG.hevcColorFormat != 0) {
				retval = SdkEnvironment.CONFIG.hevcColorFormat;
			}
		}

		Logger.error("HardwareCodec",
				new StringBuilder().append("getColorFormat colorformat=")
						.append(retval).toString());
		return retval;
	}

	/**
	 * Probes avc, then hevc, and packs the successes from index 0, so if avc fails, hevc lands at
	 * index 0. The five-slot scratch array holds at most two entries. Value 2 has no probe, so a
	 * mask of 2 gives an empty encoders array.
	 */
	private void createEncoders() {
		if (encoderConfig == 0 || !isSdkSupported())
			return;

		int count = 0;
		CodecEntry[] entries = new CodecEntry[5];

		if ((encoderConfig & 1) > 0) {
			entries[0] = new CodecEntry();
			entries[0].mimeType = "video/avc";
			entries[0].colorFormat = getColorFormat(entries[0].mimeType);
			entries[0].profile = 2;
			entries[0].typeFlag = 1;
			if (!tryCodec(entries[0], true)) {
				// -2 clears value 1, and -5 below clears value 4.
				encoderConfig &= -2;
			} else {
				count++;
			}
		}
		
		if ((encoderConfig & 4) > 0) {
			entries[count] = new CodecEntry();
			entries[count].mimeType = "video/hevc";
			entries[count].colorFormat = getColorFormat(entries[count].mimeType);
			entries[count].profile = 5;
			entries[count].typeFlag = 4;
			if (!tryCodec(entries[count], true)) {
				encoderConfig &= -5;
			} else {
				count++;
			}
		}		
		
		encoders = new CodecEntry[count];
		for (int i = 0; i < count; i++) {
			encoders[i] = entries[i];
		}

		Logger.error("HardwareCodec", new StringBuilder()
				.append("create encoder entries count=").append(count)
				.append(",encoder cfg:").append(encoderConfig).toString()
				);
	}

	/**
	 * Looks for a non-software codec of the entry's mime type and stores its name in the entry.
	 * @param entry
	 * @param isEncoder true = encoder; false = decoder;
	 * @return whether a matching codec was found
	 */
	private static boolean tryCodec(CodecEntry entry, boolean isEncoder) {
		for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
			try {
				MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
				String codecName = codecInfo.getName();
				boolean encoder = codecInfo.isEncoder();
				// Codecs whose names start with OMX.google or OMX.ittiam are rejected before any
				// type check.
				boolean allow = !codecName.startsWith("OMX.google")
						&& !codecName.startsWith("OMX.ittiam");

				if (!allow) {
					continue;
				}

				if (!Arrays.asList(codecInfo.getSupportedTypes()).contains(
						entry.mimeType)) {
					continue;
				}

				// Direction filter. A decoder request accepts the first decoder that supports the
				// mime and returns at once, with no color format check. A codec whose direction
				// differs from the request is skipped.
				if (!(encoder && isEncoder)) {
					if (encoder || isEncoder) {
						continue;
					} else {
						entry.decoderName = codecName;
						Logger.error(
								"HardwareCodec",
								new StringBuilder().append("decoder type:")
										.append(entry.mimeType)
										.append(", decoder:")
										.append(entry.decoderName).toString());
						Logger.error(
								"HardwareCodec",
								new StringBuilder().append("can create decoder type:")
										.append(entry.mimeType)
										.append(", decoder:")
										.append(entry.decoderName).toString());
						return true;
					}
				}

				MediaCodecInfo.CodecCapabilities cCaps = codecInfo
						.getCapabilitiesForType(entry.mimeType);

				for (int j = 0; j < (cCaps.colorFormats.length); j++) {
					int colorFormat = cCaps.colorFormats[j];

					// With colorFormat -1, the first codec format found in supportedColorFormats
					// wins, in the codec's listed order; otherwise only an exact match counts. The
					// match overwrites entry.colorFormat, so -1 becomes a real code.
					if (((entry.colorFormat == -1) && (CodecColorFormats.supportedColorFormats
							.contains(Integer.valueOf(colorFormat))))
							|| (colorFormat == entry.colorFormat)) {
						entry.encoderName = codecName;
						entry.colorFormat = colorFormat;

						Logger.error(
								"HardwareCodec",
								new StringBuilder().append("encoder type:")
										.append(entry.mimeType)
										.append(", encoder:")
										.append(entry.encoderName)
										.append("(ColorSpace:")
										.append(entry.colorFormat).append(")")
										.toString());

						Logger.error(
								"HardwareCodec",
								new StringBuilder().append("can create encoder type:")
										.append(entry.mimeType)
										.append(", encoder:")
										.append(entry.encoderName)
										.append("(ColorSpace:")
										.append(entry.colorFormat).append(")")
										.toString());

						return true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Uses the same packing as createEncoders, but decoder entries keep colorFormat at -1, because
	 * tryCodec never sets it on the decoder path.
	 */
	private void createDecoders() {
		if (decoderConfig == 0 || !isSdkSupported())
			return;

		int count = 0;
		CodecEntry[] entries = new CodecEntry[5];

		if ((decoderConfig & 1) > 0) {
			entries[0] = new CodecEntry();
			entries[0].mimeType = "video/avc";
			entries[0].profile = 2;
			entries[0].typeFlag = 1;
			if (!tryCodec(entries[0], false)) {
				decoderConfig &= -2;
			} else {
				count++;
			}
		}
		
		if ((decoderConfig & 4) > 0) {
			entries[count] = new CodecEntry();
			entries[count].mimeType = "video/hevc";
			entries[count].profile = 5;
			entries[count].typeFlag = 4;
			if (!tryCodec(entries[count], false)) {
				decoderConfig &= -5;
			} else {
				count++;
			}
		}
		
		decoders = new CodecEntry[count];
		for (int i = 0; i < count; i++) {
			decoders[i] = entries[i];
		}

		Logger.error("HardwareCodec", new StringBuilder()
				.append("decoder entries count=").append(count)
				.append(",decoder cfg:").append(decoderConfig).toString()
				);
	}

}
