package com.melrora.util;

import android.os.Build;

import com.melrora.audio.ModelAudioProfiles;
import com.melrora.mediasdk.MelroRa;

import java.lang.reflect.Field;

/**
 * Process-wide SDK state: the output folders, the network types of the current call, and CONFIG,
 * the values the server sends for the call (MelroRaJniProxy.onCallConfig/onMediaParams) together
 * with what collectDevice derives from them.
 */
public final class SdkEnvironment {
	public static String appFilesDir = null;
	/** Where mjsdk_config is kept; ends with a separator. */
	public static String configOutputDir = null;
	public static String debugOutputDir = null;
	public static boolean debugFileOutputDirInit = false;
	/** MelroRa.NETWORK_* codes of this side and of the peer. */
	public static int localNetType = MelroRa.NETWORK_UNKNOWN;
	public static int remoteNetType = MelroRa.NETWORK_UNKNOWN;

	/**
	 * Final and reset in place by init, so a reference to CONFIG held elsewhere never goes stale.
	 */
	public static final Config CONFIG = new Config();

	/**
	 * After a call (stopMedia) its state goes back to the defaults, so the next call starts clean.
	 */
	public static void reset() {
		localNetType = MelroRa.NETWORK_UNKNOWN;
		remoteNetType = MelroRa.NETWORK_UNKNOWN;
		// init also reruns collectDevice, so the derived fields follow the reset values.
		CONFIG.init();
	}

	public static final class Config {
		public boolean audioDoNotUseStereo, audioUseStereo, disableAudioOpenSLES, enableGroupMixVoiceReLay,
				enableInterFrapF, enableInterFrapF_2, enablePlayBack, enableSimpleGroupCall,
				enableStartRecording, enableTinyRecorderBackup, toggleSpeakerOnFirstCall, isNativeSpeeker, recorderPE,
				remoteChannelOff, resetRecorderOnAudioTrackUp, serverSwitch203, serverSwitch204, useVoiceCommMic,
				useVoiceCallMic, useStereoPlayer;
		public byte deval, deviceA, deviceB, deviceC, deviceD, downmix, mask, micType, noiseSuppressionLevel,
				put, remoteChannelId, upmix, verA, verB, verC, verD;
		public int audioRouting, audioUseModeInCall, avcColorFormat, comfortNoiseDb, configAudioFlags,
				deviceUse15, enableFillBuffer, enableFillBufferForDeviceUse08, enableFillBufferForFriendVideo,
				enableFillBufferForGroup, hevcColorFormat, startOrder, stopUsingRecorder, toggleOn,
				videoDecoderConfig, videoEncoderConfig;

		/* Derived by collectDevice. */
		public int customBufferSize, defaultSamplingFrequency, minQueue, maxQueue, bufferCount;
		public int openslSwitch, openslSampleRateKhz, openslMinBufferBlocks, openslRingBufferBlocks;
		public boolean resetRecorderOnTrackStart;

		/**
		 * Every value back to its default: no server value, -66 dB comfort noise (AudioParams'
		 * own default), and the stereo player on the models that can only play stereo.
		 */
		public void init() {
			audioDoNotUseStereo = audioUseStereo = disableAudioOpenSLES = enableGroupMixVoiceReLay
					= enableInterFrapF = enableInterFrapF_2 = enablePlayBack = enableSimpleGroupCall
					= enableStartRecording = enableTinyRecorderBackup = toggleSpeakerOnFirstCall = isNativeSpeeker
					= recorderPE = remoteChannelOff = resetRecorderOnAudioTrackUp = serverSwitch203 = serverSwitch204
					= useVoiceCommMic = useVoiceCallMic = false;
			deval = deviceA = deviceB = deviceC = deviceD = downmix = mask = micType = noiseSuppressionLevel
					= put = remoteChannelId = upmix = verA = verB = verC = verD = 0;
			audioRouting = audioUseModeInCall = avcColorFormat = configAudioFlags = deviceUse15
					= enableFillBuffer = enableFillBufferForDeviceUse08 = enableFillBufferForFriendVideo
					= enableFillBufferForGroup = hevcColorFormat = startOrder = stopUsingRecorder = toggleOn
					= videoDecoderConfig = videoEncoderConfig = 0;
			comfortNoiseDb = -66;
			// Set on every reset, not read from the server, so a stereo-only model keeps the
			// stereo player from call to call.
			useStereoPlayer = MelroRa.MODELS_STEREO_ONLY.contains(Build.MODEL);
			// Runs last, so the derived fields come from the defaults set just above.
			collectDevice();
		}

		/**
		 * Unpacks the server's packed values into the fields their readers use: key 121 into the
		 * AudioRecord/AudioTrack settings of ModelAudioProfiles.getAudioConfigParams (sampling kHz,
		 * min queue, max queue, buffer count), key 122 into AudioParams' OpenSL settings (sampling
		 * kHz, min buffer blocks, ring buffer blocks), key 114 or the model list into the recorder
		 * reset. Values out of the readers' ranges are left to their fallbacks.
		 */
		public void collectDevice() {
			// toggleOn is both the switch and the custom buffer size. At 0 or below the ver bytes
			// are ignored, and the fallbacks are 16 kHz, no queue values and one buffer.
			boolean custom = toggleOn > 0;
			customBufferSize = toggleOn;
			defaultSamplingFrequency = custom ? verA : 16;
			minQueue = custom ? verB : 0;
			maxQueue = custom ? verC : 0;
			bufferCount = custom ? verD : 1;

			// The OpenSL values are copied through without checks, even when toggleOn is off.
			openslSwitch = deviceUse15;
			openslSampleRateKhz = deviceA;
			openslMinBufferBlocks = deviceB;
			openslRingBufferBlocks = deviceC;

			// This is an OR, so the server flag can add the reset, but a model on the list gets it
			// whatever the server sends.
			resetRecorderOnTrackStart = resetRecorderOnAudioTrackUp || ModelAudioProfiles.isRecorderResetModel();
		}

		public void printConfig() {
			StringBuilder sb = new StringBuilder("[config]");
			// getFields returns only the public fields, in no guaranteed order. The log line also
			// ends with a comma.
			for (Field field : Config.class.getFields()) {
				try {
					sb.append(field.getName()).append('=').append(field.get(this)).append(',');
				} catch (IllegalAccessException e) {
					// The fields are public, so this does not happen.
				}
			}
			Logger.info("yy-media", sb.toString());
		}
	}
}
