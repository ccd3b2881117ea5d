package com.melrora.audio;

import android.os.Build;

import com.melrora.util.Logger;
import com.melrora.util.SdkEnvironment;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Special control of certain device models.
 * Hardcoded model lists decide audio settings where the server
 * configuration does not already decide them.
 */

public final class ModelAudioProfiles {

	/**
	 * Each set is matched exactly against Build.MODEL, so entries must equal the device's model
	 * string character for character.
	 */
	public static final HashSet<String> inCallModels = new HashSet<String>();
    public static final HashSet<String> ringingModels = new HashSet<String>();
	public static final HashSet<String> commCallModels = new HashSet<String>();
	public static final HashSet<String> noServerInCallModels =	new HashSet<String>();
    public static final HashSet<String> lowLatencyModels = new HashSet<String>();
	public static final HashSet<String> noLowLatencyModels = new HashSet<String>();
	public static final HashSet<String> reservedModels = new HashSet<String>();
	public static final HashSet<String> stereoModels = new HashSet<String>();
	public static final HashSet<String> monoModels = new HashSet<String>();
	public static final HashSet<String> voiceCommMicModels = new HashSet<String>();
	public static final HashSet<String> voiceCallMicModels = new HashSet<String>();
	public static final HashSet<String> recorderResetModels = new HashSet<String>();
	public static final HashSet<String> hardcodeRecorderResetModels = new HashSet<String>();
	public static final HashSet<String> specialModels = new HashSet<String>();
    /*
     * Two bits per stream type: bits 0-1 for type 0, bits 2-3 for
     * types 1 and 3, bits 4-5 for type 2.
     */
    public static final HashMap<String, Integer> routingByModel = new HashMap<String, Integer>();
    public static final HashMap<String, Integer> micTypeByModel = new HashMap<String, Integer>();

	/**
	 * Makes both low-latency checks return true unless the server has disabled OpenSLES.
	 */
	public static boolean forceFlag = false;

	static {
		inCallModels.add("Coolpad 9976A");
		inCallModels.add("HS-EG939");
		inCallModels.add("SCH-N719");

        // Do not use OpenSLES mode
        noLowLatencyModels.add("GT-I9152");
        lowLatencyModels.add("vivo X1S");
        lowLatencyModels.add("vivo X1St");

		stereoModels.add("HUAWEI P6-U06");
        stereoModels.add("Y300");
		stereoModels.add("HS-EG939");
		monoModels.add("HUAWEI MT1");

        ringingModels.add("Coolpad 9976A");
        ringingModels.add("SCH-N719");

		specialModels.add("Coolpad 8076");

		recorderResetModels.add("Coolpad 9976A");
	}

	/**
	 * Check if it is necessary to use inCall model in calling.
	 * The flag from local hardcode has a lower priority than the one
	 * from server.
	 * @return if use inCall mode in calling
	 */
    public static boolean shouldUseInCallMode() {
    	// A server value of 2 wins over the local lists, except for models listed in
    	// noServerInCallModels.
    	if (SdkEnvironment.CONFIG.audioUseModeInCall == 2 && !noServerInCallModels.contains(Build.MODEL)) {
    		Logger.verbose("ModelAudioProfiles", "Server config audioUseModeInCall");
    		return true;
    	}
    	// A server value of -1 overrides the hardcoded inCallModels list. Any other value falls
    	// through to the list.
    	if (SdkEnvironment.CONFIG.audioUseModeInCall == -1) {
    		Logger.debug("ModelAudioProfiles", "Server forces to use mode_normal");
    		return false;
    	}
        if (inCallModels.contains(Build.MODEL)) {
    		Logger.wtf("ModelAudioProfiles", "Local hard code use MODE_IN_CALL in calling");
            return true;
        }
        return false;
    }

	/**
	 * Check if it is necessary to use inCall model in ringing.
	 * @return if use inCall mode in ringing
	 */
    public static boolean shouldUseInCallModeForRinging() {
        if (ringingModels.contains(Build.MODEL)) {
    		Logger.verbose("ModelAudioProfiles", "Local hard code use MODE_IN_CALL in ringing");
            return true;
        } else {
        	return false;
        }
    }

	/**
	 * Check if use MODE_IN_COMMUNICATION in calling.
	 * The flag from local hardcode has a lower priority than the one
	 * from server.
	 * @return if should use MODE_IN_COMMUNICATION in calling
	 */
    public static boolean shouldUseCommMode() {
    	// Uses the same server field as shouldUseInCallMode: 1 selects communication mode, 2
    	// selects in-call mode, and -1 disables both.
    	if (SdkEnvironment.CONFIG.audioUseModeInCall == 1 && !noServerInCallModels.contains(Build.MODEL)) {
    		return true;
    	}
    	if (SdkEnvironment.CONFIG.audioUseModeInCall == -1) {
    		Logger.debug("ModelAudioProfiles", "Server forces to use mode_normal");
    		return false;
    	}
        if (commCallModels.contains(Build.MODEL)) {
            return true;
        }
        return false;
    }

	/**
	 * Check if use stereo in calling.
	 * The flag from local hardcode has a lower priority than the one
	 * from server.
	 * @return if should use stereo in calling
	 */
    public static boolean shouldUseStereo() {
		// The server's "do not use stereo" flag is checked first, so it wins when both server
		// stereo flags are set.
		if (SdkEnvironment.CONFIG.audioDoNotUseStereo) {
			Logger.verbose("ModelAudioProfiles", "Server config audioDoNotUseStereo");
			return false;
		}
        if (SdkEnvironment.CONFIG.audioUseStereo) {
    		Logger.verbose("ModelAudioProfiles", "Server config audioUseStereo");
            return true;
        }
        // monoModels is checked before stereoModels, so a model in both sets gets mono.
        if (monoModels.contains(Build.MODEL)) {
            return false;
        } else if (stereoModels.contains(Build.MODEL)) {
        	Logger.verbose("ModelAudioProfiles", "Local hard code use Stereo");
        	return true;
        }
        return false;
    }

	/**
	 * Check if use OpenSLES audio (low latency audio) in calling.
	 * The flag from local hardcode has a lower priority than the one
	 * from server.
	 * @return if should use OpenSLES in calling
	 */
    public static boolean shouldUseLowLatency() {
		// The server disable flag overrides every other source, including forceFlag.
		if (SdkEnvironment.CONFIG.disableAudioOpenSLES) {
			return false;
		}
		// Lowest decimal digit of the flags
		if (SdkEnvironment.CONFIG.configAudioFlags % 10 == 1) {
			return true;
		}
		if (forceFlag) {
			return true;
		}
		if (noLowLatencyModels.contains(Build.MODEL)) {
			return false;
		} else if (lowLatencyModels.contains(Build.MODEL)) {
			return true;
		}
        return false;
    }

	/**
	 * Check if use OpenSLES mode 2 (low latency audio) in calling.
	 * @return if should use OpenSLES mode 2 in calling
	 */
	public static boolean shouldUseLowLatencyAlt() {
		if (SdkEnvironment.CONFIG.disableAudioOpenSLES) {
			return false;
		}
		// Hundreds digit of the flags, so 100 or 101 gives true and 10 gives false.
		if (SdkEnvironment.CONFIG.configAudioFlags/100 % 10 == 1) {
			return true;
		}
		if (forceFlag) {
			return true;
		}
		return false;
	}

	/**
	 * Check if the engine shapes its outgoing traffic: tens digit of the flags, so 10 or 11 gives
	 * true and 100 gives false.
	 */
	public static boolean isTrafficShaperEnabled() {
		return SdkEnvironment.CONFIG.configAudioFlags/10 % 10 == 1;
	}

	/**
	 * Check is necessary to substitute VOICE_COMMUNICATION with VOICE_CALL
	 * The flag from local hardcode has a lower priority than the one
	 * from server.
	 * @return replace or not
	 */
	public static boolean useVoiceCallMic() {
		// The server flag is checked before the hardcoded model list, so either one alone is
		// enough.
		if (SdkEnvironment.CONFIG.useVoiceCallMic) {
			return true;
		}
		if (voiceCallMicModels.contains(Build.MODEL)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Check is necessary to substitute VOICE_CALL with VOICE_COMMUNICATION.
	 * The flag from local hardcode has a lower priority than the one
	 * from server.
	 * @return replace or not
	 */
	public static boolean useVoiceCommMic() {
		if (SdkEnvironment.CONFIG.useVoiceCommMic) {
			return true;
		}
		if (voiceCommMicModels.contains(Build.MODEL)) {
			return true;
		}
		return false;
	}
	
	public static boolean isSpecialModel() {
		if (specialModels.contains(Build.MODEL)) {
			return true;
		}
		return false;
	}
	
	public static boolean isRecorderResetModel() {
		if (recorderResetModels.contains(Build.MODEL)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Reset recorder if this is configed in flags or in hardcode
	 * @return reset or not
	 */
	public static boolean shouldResetRecorderOnTrackStart() {
		// The server flag is checked before the hardcoded list. Either one alone enables the
		// reset.
		if (SdkEnvironment.CONFIG.resetRecorderOnTrackStart) {
			Logger.debug("ModelAudioProfiles", "Server/Local profile configs to reset recorder when AudioTrack starts");
			return true;
		}
		if (hardcodeRecorderResetModels.contains(Build.MODEL)) {
			Logger.debug("ModelAudioProfiles", "Hardcode  to reset recorder when AudioTrack starts");
			return true;
		}
		return false;
	}

    /**
     * Returns a 2-bit value from 0 to 3 for stream type 0 to 3. Any other type gives 0. A nonzero
     * server routing value replaces the per-model map entirely.
     */
    public static int getRoutingBits(int streamType) {
        if (SdkEnvironment.CONFIG.audioRouting != 0) {
            int value = 0;
            // Builds the mask for the type: 0x03 for type 0, 0x0C for types 1 and 3, 0x30 for type
            // 2. Other types get mask 0.
            switch (streamType) {
                case 0: {
                    value = 3;
                }
                break;
                case 1:
                case 3:
                    value = 3<<2;
                    break;
                case 2:
                    value = 3<<4;
                    break;
            }
            int result = 0;
            // Shifts the masked bits down to 0..3. For example, routing 0x1B gives 3 for type 0, 2
            // for types 1 and 3, and 1 for type 2.
            switch (streamType) {
                case 0: {
                    result = SdkEnvironment.CONFIG.audioRouting & value;
                }
                break;
                case 1:
                case 3:
                    result = (SdkEnvironment.CONFIG.audioRouting & value) >>> 2;
                    break;
                case 2:
                    result = (SdkEnvironment.CONFIG.audioRouting & value) >>> 4;
                    break;
            }
            return result;
        }

        // A model with no map entry and no server routing value gets 0 for every type.
        if (!routingByModel.containsKey(Build.MODEL)) {
            return 0;
        }

        // The model lookup uses the same layout as the server value: two bits per stream type.
        int routing = routingByModel.get(Build.MODEL);

        int value = 0;
        switch (streamType) {
            case 0: {
                value = 3;
            }
            break;
            case 1:
            case 3:
                value = 3<<2;
                break;
            case 2:
                value = 3<<4;
                break;
        }

		int r = 0;
        switch (streamType) {
            case 0: {
                r = routing & value;
            }
            break;
            case 1:
            case 3:
                r = (routing & value) >>> 2;
                break;
            case 2:
                r = (routing & value) >>> 4;
                break;
        }
        return r;
    }

    /**
     * Priority is the old server flags, then the server micType byte, then the old model lists,
     * then micTypeByModel. Returns 2 or 3 for the old flags and lists, otherwise a 2-bit field
     * value.
     */
    public static int getMicTypeBits(int streamType) {
        // This only logs the conflict. VoiceCall still wins, because it is checked first below.
        if (SdkEnvironment.CONFIG.useVoiceCallMic && SdkEnvironment.CONFIG.useVoiceCommMic) {
            Logger.error("AudioDeviceManager", "Error! Both micType VoiceCall and VoiceComm are configured!, server and local configs conflict");
        }

		/*
		 * Old fashion (before 20150131)
		 */
		if (SdkEnvironment.CONFIG.useVoiceCallMic) {
			Logger.verbose("ModelAudioProfiles", "Config AudioRecord use Voice_Call as micType in old fashion(before 20150131)");
			return 2;
		}
		if (SdkEnvironment.CONFIG.useVoiceCommMic) {
			Logger.verbose("ModelAudioProfiles", "Config AudioRecord use Voice_Comm as micType in old fashion(before 20150131)");
			return 3;
		}

        if (SdkEnvironment.CONFIG.micType != 0) {
            int value = 0;
            switch (streamType) {
                case 0: {
                    value = 3;
                }
                break;
                case 1:
                case 3:
                    value = 3<<2;
                    break;
                case 2:
                    value = 3<<4;
                    break;
            }

            // Only the low six bits survive the mask, so sign extension of the byte does not
            // affect the result.
            byte config = SdkEnvironment.CONFIG.micType;
			Logger.verbose("ModelAudioProfiles", "Config AudioRecord use micType 0x" + Integer.toHexString(SdkEnvironment.CONFIG.micType & 0xff));

            int result = 0;
            switch (streamType) {
                case 0: {
                    result = config & value;
                }
                break;
                case 1:
                case 3:
                    result = (config & value) >>> 2;
                    break;
                case 2:
                    result = (config & value) >>> 4;
                    break;
            }
            return result;
        }

		/*
		 * Old fashion (before 20150131)
		 */
		 if (voiceCallMicModels.contains(Build.MODEL)) {
			 Logger.verbose("ModelAudioProfiles", "Hardcode model " + Build.MODEL + " use micType Voice_Call in old fashion(before 20150131)");
			 return 2;
		 }
		 if (voiceCommMicModels.contains(Build.MODEL)) {
			 Logger.verbose("ModelAudioProfiles", "Hardcode model " + Build.MODEL + " use micType Voice_Comm in old fashion(before 20150131)");
			 return 3;
		 }

		// A model found in no list or map gets 0 for every stream type.
		if (!micTypeByModel.containsKey(Build.MODEL)) {
			return 0;
		}

        int micType = micTypeByModel.get(Build.MODEL);

        int value = 0;
        switch (streamType) {
            case 0: {
                value = 3;
            }
            break;
            case 1:
            case 3:
                value = 3<<2;
                break;
            case 2:
                value = 3<<4;
                break;
        }

		Logger.verbose("ModelAudioProfiles", "Hardcode model " + Build.MODEL + " use micType " + micType);

		int r = 0;
        switch (streamType) {
            case 0: {
                r = micType & value;
            }
            break;
            case 1:
            case 3:
                r = (micType & value) >>> 2;
                break;
            case 2:
                r = (micType & value) >>> 4;
                break;
        }
        return r;
    }

	/**
	 * Zero and negative values count as no custom buffer size.
	 */
	public static boolean hasCustomBufferSize() {
		return SdkEnvironment.CONFIG.customBufferSize > 0;
	}

	/*
	 * Returns sampling rate, min queue duration, max queue duration
	 * and buffer count.
	 */
	public static int[] getAudioConfigParams() {
		// Order of the array is sampling rate in Hz, min queue, max queue and buffer count.
		int[] params = new int[4];
		// The config value is in kHz, so 16 becomes 16000. Unlisted rates fall back to 16000.
		int samplingRate = SdkEnvironment.CONFIG.defaultSamplingFrequency*1000;
		switch (samplingRate) {
			case 8000:
			case 16000:
			case 48000:
				break;
			case 11000:
			case 22000:
			case 44000:
				// Turns the rounded kHz values into standard rates: 11000 becomes 11025, 22000
				// becomes 22050 and 44000 becomes 44100.
				samplingRate += samplingRate/440;
				break;
			default:
				samplingRate = 16000;
		}

		params[0] = samplingRate;

		int minQueue = SdkEnvironment.CONFIG.minQueue;
		// Values outside 1..39 fall back to 4.
		if (minQueue <= 0 || minQueue >= 40) {
			minQueue = 4;
		}

		// Integer division rounds (minQueue+1)/2 down. For example, minQueue 4 gives 4 + 2*20 =
		// 44.
		int queueSize = minQueue + (minQueue + 1)/2*20;
		params[1] = queueSize;

		int maxQueue = SdkEnvironment.CONFIG.maxQueue;
		// maxQueue must lie between queueSize and 98, otherwise it falls back to twice queueSize.
		// For example, 44 gives 88.
		if (maxQueue < queueSize || maxQueue >= 99) {
			maxQueue = queueSize*2;
		}

		// Rounds maxQueue up to even and scales it by 10. For example, 88 gives 20*44 = 880, and
		// 87 also gives 880.
		params[2] = 20*((maxQueue + 1)/2);

		int bufferCount = SdkEnvironment.CONFIG.bufferCount;
		// Only 1, 2 or 4 buffers are accepted. Anything else becomes 1.
		switch (bufferCount) {
			case 1:
			case 2:
			case 4:
				break;
			default:
				bufferCount = 1;
		}

		params[3] = bufferCount;
		return params;
	}

}
