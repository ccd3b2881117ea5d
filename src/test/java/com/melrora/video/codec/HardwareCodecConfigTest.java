/*
 * Checks which AVC encoder HardwareCodecConfig picks from the codecs registered with Robolectric's
 * ShadowMediaCodecList, and that a videoEncoderConfig value on the shared SdkEnvironment.CONFIG
 * leaves it with no encoders.
 */
package com.melrora.video.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.melrora.util.SdkEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class HardwareCodecConfigTest {

	@After
	public void tearDown() {
		// CONFIG is static and the test overwrites its videoEncoderConfig, so init restores it
		// before later tests run.
		SdkEnvironment.CONFIG.init();
	}

	/**
	 * The colour formats are listed in the given order.
	 */
	private static void addAvcEncoder(String name, int... colorFormats) {
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
				.setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1280, 720)).setIsEncoder(true)
						.setColorFormats(colorFormats).build())
				.build());
	}

	@Test
	public void modelEncoderIsTheFirstHardwareAvcWithItsColourFormat() {
		SdkEnvironment.CONFIG.init();
		ShadowBuild.setModel("MI 4W");
		int yuv420sp = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
		addAvcEncoder("OMX.google.h264.encoder", yuv420sp);
		addAvcEncoder("OMX.vendor.avc.encoder", MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar, yuv420sp);

		// Only the vendor encoder is kept, not the OMX.google one. Its semi-planar format is
		// chosen even though planar comes first in its list.
		CodecEntry[] encoders = new HardwareCodecConfig().encoders;
		assertEquals(1, encoders.length);
		assertEquals("OMX.vendor.avc.encoder", encoders[0].encoderName);
		assertEquals(yuv420sp, encoders[0].colorFormat);

		// With this value set, a new config reports null encoders rather than an empty array.
		SdkEnvironment.CONFIG.videoEncoderConfig = 0x80000000 | 1;
		assertNull(new HardwareCodecConfig().encoders);
	}
}
