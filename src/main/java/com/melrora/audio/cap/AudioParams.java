/*
 * Keeps one process-wide table of 50 integer audio tuning values, such as AEC mode and delay, AGC
 * levels, volumes, routing and OpenSL ES buffer sizes, and pushes them to native code through
 * setAudioParams. Each mutating method first clears a list of changed indices, then records each
 * index it writes, then calls the native setter, so the list names only what that call touched.
 * loadParams fills the table from values persisted in MJSdkData and from SdkEnvironment.CONFIG.
 * storeAudioParams pulls values back with getAudioParams and folds the measured delay and gain
 * into running averages for the next session. init must run before inst(); the static
 * getIntParamFromJava and setIntParamToJava answer integer queries by key through that single
 * instance.
 */
package com.melrora.audio.cap;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.melrora.audio.MJSdkData;
import com.melrora.audio.MJSdkDataVolInfo;
import com.melrora.audio.AudioDeviceManager;
import com.melrora.audio.ModelAudioProfiles;
import com.melrora.base.config.AgcConfig;
import com.melrora.base.config.CpuInfo;
import com.melrora.util.CPUFeatures;
import com.melrora.util.SdkEnvironment;
import com.melrora.util.Logger;

import java.util.HashMap;
import java.util.HashSet;

public class AudioParams {
	private static final String TAG = "kv-audio";

	/**
	 * Used only to reach AudioManager when querying the device's native output sample rate and
	 * buffer size.
	 */
	private Context mContext = null;

	public static final int AECTYPE_WEBRTC_AECM = 0;
	public static final int AECTYPE_WEBRTC_AEC = 1;

	public static final int EARPHONE = 0;
	public static final int LOUDSPEAKER = 1;

	public static final int OUTROUTE_INNERSPEAKER = 0;
	public static final int OUTROUTE_OUTERSPEAKER = 1;
	public static final int OUTROUTE_BLUETOOTHSCO = 2;
	public static final int OUTROUTE_WIREDHEADSET = 3;
	public static final int OUTROUTE_BLUETOOTHA2DP = 4;

	public static final int HEADSETSTATUS_UNPREPARED = -1;
	public static final int HEADSETSTATUS_NO_HEADSET = 0;
	public static final int HEADSETSTATUS_WITHOUT_MIC = 1;
	public static final int HEADSETSTATUS_WITH_MIC = 2;

	/**
	 * Default upper bound for the extra-volume steps that adjustVolume can add beyond the system
	 * maximum; it seeds params[EXTRA_VOL_MAX].
	 */
	public static final int EXTRA_VOL_MAX_VALUE = 4;
	public static final int EXTRA_VOL_MIN_VALUE = 0;
	
	/**
	 * Data-version markers kept under "sdk_data_version"; saveDelay treats any stored value below
	 * the newer one as old data that must be trimmed.
	 */
	private static final int SDK_DATA_VERSION_20140226 = 100;
	private static final int SDK_DATA_VERSION_20141026 = 110;
	/**
	 * Low-delay playback settings are honoured only within 1..100 ms; values outside that range
	 * are treated as off.
	 */
	public static final int MAX_VALUE_OF_AUDIOTRACK_LOWDELAY_IN_MS = 100;

	private native void setAudioParams(); // 设置参数给声音低层

	private native void getAudioParams(); // 得到声音低层的参数

	private native void enableLowVoiceSuppression(); // 打开小声不消音
	private native void disableLowVoiceSuppression();// 关闭小声不消音

	/**
	 * Returns the initial AEC delay held natively; checkAudioParamsAecDelay compares it with
	 * params[SYS_DELAY].
	 */
	private native int fetchAecInitDelay(); //获取aec初始值

	/**
	 * Replaces any previous instance, then picks the AEC type per speaker from CPU capability
	 * before any parameters are loaded.
	 */
	public static void init(Context context) {
		instance = new AudioParams(context);
		instance.calculateAecMode();
		Logger.info(TAG, "[AudioParams]## init & load ##");
	}

	/**
	 * Logs but still returns null when init has not run, so callers must handle a null result.
	 */
	public static AudioParams inst() {
		if (instance == null)
			Logger.error(TAG, "[AudioParams]inst():audio params is not inited!");
		return instance;
	}

	/**
	 * Applies OpenSL settings only when openslSwitch is non-zero: positive enables OpenSL with
	 * computed rate and buffer sizes, negative disables it, and zero leaves the current values and
	 * useOpenslPlay unchanged.
	 */
	public void loadOpenslParams() 
	{
		if(SdkEnvironment.CONFIG.openslSwitch > 0)
		{
			params[SET_OPENSL_ENABLE] = 1;
			// The config gives the rate in kHz, so 44 becomes 44000 here before it is mapped to a
			// real rate below.
			int sampleRate = SdkEnvironment.CONFIG.openslSampleRateKhz * 1000;
			switch (sampleRate)
			{
				case 8000:
				case 16000:
				case 48000:
				case 96000:
					break;
				case 11000:
				case 22000:
				case 44000:
				case 88000:
					// Turns the rounded kHz rates of the 11025 family into exact ones: 44000 +
					// 44000/440 = 44100, 22000 + 50 = 22050, 11000 + 25 = 11025, 88000 + 200 =
					// 88200.
					sampleRate += sampleRate / 440;
					break;
				default:
					// Any other configured rate falls back to the device's native output rate.
					sampleRate = getNativeSampleRate();
					break;
			}
			params[SET_OPENSL_SAMPLE_RATE] = sampleRate;
			int playBlockNumFromSdkData = SdkEnvironment.CONFIG.openslMinBufferBlocks;
			int defaultPlayBlockNum = getNativeMinBufSizeIn10ms(sampleRate);
			// A configured block count of 1 or less, or above 40, is replaced by the
			// device-derived count of 10 ms blocks.
			if (playBlockNumFromSdkData <= 1 || playBlockNumFromSdkData > 40)
			{
				playBlockNumFromSdkData = defaultPlayBlockNum;
			}
			// Each 10 ms block holds sampleRate/100 samples, and the size is twice that sample
			// count; for example, 4 blocks at 48000 Hz gives 2*4*480 = 3840.
			params[SET_OPENSL_MIN_BUFFER_SIZE] = 2 * playBlockNumFromSdkData * sampleRate / 100;
			int ringBufferSizeInBlock = SdkEnvironment.CONFIG.openslRingBufferBlocks;
			// The ring buffer must hold at least the play blocks and fewer than 99 blocks;
			// otherwise it is set to twice the play blocks, so 4 blocks at 48000 Hz gives 2*8*480
			// = 7680.
			if(ringBufferSizeInBlock < playBlockNumFromSdkData || ringBufferSizeInBlock >= 99)
			{
				ringBufferSizeInBlock = playBlockNumFromSdkData * 2;
			}
			params[SET_OPENSL_RING_BUFFER_SIZE] = 2 * ringBufferSizeInBlock * sampleRate / 100;
			useOpenslPlay = true;
			Logger.error(TAG, "OpenslParams init from SdkEnvironment.CONFIG: " + sampleRate + ","+params[SET_OPENSL_MIN_BUFFER_SIZE]+","+params[SET_OPENSL_RING_BUFFER_SIZE]);
		}
		else if(SdkEnvironment.CONFIG.openslSwitch < 0)
		{
			params[SET_OPENSL_ENABLE] = 0;
			useOpenslPlay = false;
		}
		
	}

	private void saveOpenslParams()
	{
	}
	
	/**
	 * Before API 17 the rate cannot be queried and 44100 is assumed; from API 17 on,
	 * AudioManager's reported output rate is kept only if it is 8000, 16000, 44100 or 48000, and
	 * anything else becomes 44100.
	 */
	public int getNativeSampleRate()
	{
		int sampleRate = 44100;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			String mNativeOutputSampleRate;
			AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
			mNativeOutputSampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
			sampleRate = Integer.valueOf(mNativeOutputSampleRate);
			switch (sampleRate)
			{
				case 8000:
				case 16000:
				case 44100:
				case 48000:
					break;
				default:
					sampleRate = 44100;
					break;
			}
		}
		Logger.warn(TAG, "getNativeSampleRate: " + sampleRate);
		return sampleRate;
	}
	
	/**
	 * Returns the native frames-per-buffer from AudioManager on API 17 and later, and otherwise 20
	 * ms worth of frames.
	 */
	public int getNativeMinBufSizeInFrame(int sampleRate)
	{
		String mNativeOutputFramesPerBuf;
		int frames = sampleRate / 50;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
			mNativeOutputFramesPerBuf = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
			frames = Integer.valueOf(mNativeOutputFramesPerBuf);
			// A zero or negative reported size falls back to 20 ms of frames, so 48000 Hz gives
			// 960.
			if(frames <= 0)
				frames = sampleRate / 50;
		}
		return frames;
	}
	
	/**
	 * Rounds the native buffer up to a whole number of 20 ms blocks and returns that length in 10
	 * ms units. At 48000 Hz a 20 ms block is 960 frames: 240 native frames gives 0 + 1 = 1 block,
	 * so 2; 1920 frames gives 2 blocks, so 4.
	 */
	public int getNativeMinBufSizeIn10ms(int sampleRate)
	{
		int framesPerBuf = getNativeMinBufSizeInFrame(sampleRate);
		int defaultBlocks2 = 2 * (framesPerBuf / (sampleRate / 50) + (framesPerBuf % (sampleRate / 50) == 0 ? 0 : 1));
		Logger.warn(TAG, "getNativeMinBufferSize: " + framesPerBuf + "(frames), align to 20ms: " + (defaultBlocks2 * 10) + "(ms)");
		return defaultBlocks2;
	}
	
	/**
	 * Reads the stored AEC delay, or -1 when it is missing or unparsable, into params[SYS_DELAY]
	 * and normalizedInitAecDelay. If low-delay playback is set, it subtracts that amount, because
	 * the stored figure is kept without the low-delay offset.
	 */
	private void loadDelay() {
		byte[] data = null;
		if ((data = MJSdkData.inst().get("stored_sys_delay")) != null) {
			str_stored_sys_delay = new String(data);
			Logger.info(TAG, "[AEC]Get stored delay param:"
					+ str_stored_sys_delay);
			try {
				i_stored_sys_delay = Integer.parseInt(str_stored_sys_delay);
			} catch (NumberFormatException nfe) {
				i_stored_sys_delay = -1;
			}
		} else {
			i_stored_sys_delay = -1;
		}

		params[SYS_DELAY] = i_stored_sys_delay;
		Logger.debug(TAG, "[AEC]java: normailized delay is " + params[SYS_DELAY] + " with params[AUDIOTRACK_LOWDELAY_IN_MS] = " + params[AUDIOTRACK_LOWDELAY_IN_MS]);
		normalizedInitAecDelay = i_stored_sys_delay;

		// Example: a stored 200 ms with a 40 ms low delay gives a working delay of 160 ms.
		if (normalizedInitAecDelay > 0 && params[AUDIOTRACK_LOWDELAY_IN_MS] > 0 && params[AUDIOTRACK_LOWDELAY_IN_MS] <= MAX_VALUE_OF_AUDIOTRACK_LOWDELAY_IN_MS) {
			params[SYS_DELAY] = normalizedInitAecDelay - params[AUDIOTRACK_LOWDELAY_IN_MS];
			// Example: a stored 120 ms with an 80 ms low delay would give 40 ms, which is below
			// 50, so clearLowDelaySetting restores 120 ms and turns low delay off.
			if (params[SYS_DELAY] < 50) {
				clearLowDelaySetting();
				Logger.error(TAG,
						"[AEC]java: with the lowdelay setting, params[SYS_DELAY] is out of range (<50ms), so set params[AUDIOTRACK_LOWDELAY_IN_MS] = 0");
			}
			Logger.debug(TAG, "[AEC]java: real delay is " + params[SYS_DELAY] + " with params[AUDIOTRACK_LOWDELAY_IN_MS] = " + params[AUDIOTRACK_LOWDELAY_IN_MS]);
		}
	}

	/**
	 * Folds the delay measured this session into a persisted running average: the first three
	 * samples are always averaged in, and later samples join only when they are within 50 ms of
	 * the stored average. More than three consecutive outliers drop the history. The AEC error
	 * code is stored whatever the delay.
	 */
	private void saveDelay() {
		int sysDelay = params[SYS_DELAY];
		int aecErrorCode = params[ERR_CODE];
		int aecNormalCount = 0;
		int aecAbnormalCount = 0;
		int aecNormalSum = 0;
		int sdkDataVersion = 0;
		Logger.info(TAG, "[AEC]java: delay is " + sysDelay);
		// A delay of zero or less means nothing usable was measured, so the averages are left
		// untouched.
		if (sysDelay > 0) {
			// store the delay normalized to a setting without low latency playback
			if (params[AUDIOTRACK_LOWDELAY_IN_MS] > 0 && params[AUDIOTRACK_LOWDELAY_IN_MS] <= MAX_VALUE_OF_AUDIOTRACK_LOWDELAY_IN_MS) {
				sysDelay = params[SYS_DELAY] + params[AUDIOTRACK_LOWDELAY_IN_MS];
				Logger.debug(TAG, "[AEC]java: normalized delay is " + sysDelay + " with params[AUDIOTRACK_LOWDELAY_IN_MS] = " + params[AUDIOTRACK_LOWDELAY_IN_MS]);
			}
			String str = null;
			byte[] data = null;
			if ((data = MJSdkData.inst().get("stored_normal_sys_delay_sum")) != null)
				str = new String(data);
			else
				str = "0";
			String str_aec_normal_count = null;
			String str_aec_abnormal_count = null;
			String str_sdk_data_version = null;
			if ((data = MJSdkData.inst().get("stored_normal_count")) != null)
				str_aec_normal_count = new String(data);
			else
				str_aec_normal_count = "0";

			if ((data = MJSdkData.inst().get("stored_abnormal_count")) != null)
				str_aec_abnormal_count = new String(data);
			else
				str_aec_abnormal_count = "0";

			if ((data = MJSdkData.inst().get("sdk_data_version")) != null)
				str_sdk_data_version = new String(data);
			else
				str_sdk_data_version = "0";

			Logger.info(TAG, "[AEC]previous stored data is: " + str_stored_sys_delay + "," + str + ","
					+ str_aec_normal_count + "," + str_aec_abnormal_count);
			try {
				aecNormalCount = Integer.parseInt(str_aec_normal_count);
				aecNormalSum = Integer.parseInt(str);
				aecAbnormalCount = Integer.parseInt(str_aec_abnormal_count);
				sdkDataVersion = Integer.parseInt(str_sdk_data_version);
			} catch (NumberFormatException nfe) {
				aecNormalCount = 0;
				aecNormalSum = 0;
				i_stored_sys_delay = 0;
				aecAbnormalCount = 0;
			}
			// A zero or negative count means there is no valid history, so every counter starts
			// over.
			if (aecNormalCount <= 0) {
				aecNormalCount = 0;
				aecNormalSum = 0;
				i_stored_sys_delay = 0;
				aecAbnormalCount = 0;
			}
			
			// For data written under an older version, a history averaging more than 500 ms is
			// discarded. Otherwise it is shrunk to two samples that keep the same mean: sum 1000
			// over 5 samples becomes sum 400 over 2.
			if(sdkDataVersion < SDK_DATA_VERSION_20140226 ||
			   sdkDataVersion < SDK_DATA_VERSION_20141026) {// for first time, and for resetting the data when upgrading sdk
				if(aecNormalSum > 500 * aecNormalCount) {
					aecNormalSum = 0;
					aecNormalCount = 0;
				}
				else if(aecNormalCount > 2) {
					aecNormalSum = (aecNormalSum * 2) / aecNormalCount;
					aecNormalCount = 2;
				}
			}
			
			// While there are fewer than three samples, every measurement is accepted; for
			// example, 180 then 220 gives sum 400, count 2, average 200.
			if (aecNormalCount < 3) {
				aecNormalSum += sysDelay;
				aecNormalCount++;
				i_stored_sys_delay = aecNormalSum / aecNormalCount;
				aecAbnormalCount = 0;
			} else {
				// i_stored_sys_delay is the average set by loadDelay earlier in the session. With
				// an average of 200, a new 240 is accepted, while 260 counts as an outlier and
				// does not change the average.
				if ((i_stored_sys_delay - sysDelay) < -50 || (i_stored_sys_delay - sysDelay) > 50) {
					aecAbnormalCount++;
					// The fourth outlier in a row resets the history, so the next session starts
					// averaging again from scratch.
					if (aecAbnormalCount > 3) {
						aecNormalCount = 0;
						aecNormalSum = 0;
						i_stored_sys_delay = 0;
						aecAbnormalCount = 0;
					}
				} else {
					aecAbnormalCount = 0;
					aecNormalSum += sysDelay;
					aecNormalCount++;
					i_stored_sys_delay = aecNormalSum / aecNormalCount;
				}
			}

			MJSdkData.inst().put("stored_sys_delay",
					Integer.toString(i_stored_sys_delay).getBytes());
			MJSdkData.inst().put("stored_normal_sys_delay_sum", Integer.toString(aecNormalSum).getBytes());
			MJSdkData.inst().put("stored_normal_count", Integer.toString(aecNormalCount).getBytes());
			MJSdkData.inst().put("stored_abnormal_count", Integer.toString(aecAbnormalCount).getBytes());
			// Stamps the data with the newer version, so the trimming step above runs only once
			// per upgraded store.
			MJSdkData.inst().put("sdk_data_version", Integer.toString(SDK_DATA_VERSION_20141026).getBytes());
			Logger.info(TAG, "[AEC]after update, stored data is: "
					+ i_stored_sys_delay + "," + aecNormalSum + "," + aecNormalCount + ","
					+ aecAbnormalCount);
		}
		
		MJSdkData.inst().put("stored_aec_error_code",
				Integer.toString(aecErrorCode).getBytes());
	}

	/**
	 * Loads the stored OpenSL AEC delay; only a positive value overwrites
	 * params[SET_OPENSL_AEC_DELAY], and otherwise its default of 0 stays.
	 */
	private void loadOpenslDelay() {
		byte[] data = null;
		if ((data = MJSdkData.inst().get("stored_opensl_sys_delay")) != null) {
			str_stored_opensl_sys_delay = new String(data);
			Logger.info(TAG, "[OPENSL-AEC]Get stored opensl delay:"
					+ str_stored_opensl_sys_delay);
			try {
				i_stored_opensl_sys_delay = Integer.parseInt(str_stored_opensl_sys_delay);
			} catch (NumberFormatException nfe) {
				i_stored_opensl_sys_delay = -1;
			}
		} else {
			i_stored_opensl_sys_delay = -1;
		}

		Logger.info(TAG, "[AEC]load Opensl aec-delay" + i_stored_opensl_sys_delay);
		if(i_stored_opensl_sys_delay > 0){
			params[SET_OPENSL_AEC_DELAY] = i_stored_opensl_sys_delay;
		}
	}

	/**
	 * Works like saveDelay but with the "stored_opensl_" keys, no version trimming and no
	 * low-delay adjustment. The history is reset only when outliers outnumber accepted samples,
	 * and an accepted sample here does not clear the outlier count.
	 */
	private void saveOpenslDelay() {
		int sysDelay = params[SYS_DELAY];
		int aecErrorCode = params[ERR_CODE];
		int aecNormalCount = 0;
		int aecAbnormalCount = 0;
		int aecNormalSum = 0;
		Logger.info(TAG, "[OPENSL-AEC]save opensl delay is " + sysDelay);
		if (sysDelay > 0) {
			String str = null;
			byte[] data = null;
			if ((data = MJSdkData.inst().get("stored_opensl_normal_sys_delay_sum")) != null)
				str = new String(data);
			else
				str = "0";
			String str_aec_normal_count = null;
			String str_aec_abnormal_count = null;
			if ((data = MJSdkData.inst().get("stored_opensl_normal_count")) != null)
				str_aec_normal_count = new String(data);
			else
				str_aec_normal_count = "0";

			if ((data = MJSdkData.inst().get("stored_opensl_abnormal_count")) != null)
				str_aec_abnormal_count = new String(data);
			else
				str_aec_abnormal_count = "0";

			Logger.info(TAG, "[OPENSL-AEC]previous stored data is: " + str_stored_opensl_sys_delay + "," + str + ","
					+ str_aec_normal_count + "," + str_aec_abnormal_count);
			try {
				aecNormalCount = Integer.parseInt(str_aec_normal_count);
				aecNormalSum = Integer.parseInt(str);
				aecAbnormalCount = Integer.parseInt(str_aec_abnormal_count);
			} catch (NumberFormatException nfe) {
				aecNormalCount = 0;
				aecNormalSum = 0;
				i_stored_opensl_sys_delay = 0;
				aecAbnormalCount = 0;
			}
			if (aecNormalCount <= 0) {
				aecNormalCount = 0;
				aecNormalSum = 0;
				i_stored_opensl_sys_delay = 0;
				aecAbnormalCount = 0;
			}
			if (aecNormalCount < 3) {
				aecNormalSum += sysDelay;
				aecNormalCount++;
				i_stored_opensl_sys_delay = aecNormalSum / aecNormalCount;
				aecAbnormalCount = 0;
			} else {
				if ((i_stored_opensl_sys_delay - sysDelay) < -50
						|| (i_stored_opensl_sys_delay - sysDelay) > 50) {
					aecAbnormalCount++;
					// Example: with 5 accepted samples, the sixth outlier seen since the count was
					// last cleared wipes the history.
					if (aecAbnormalCount > aecNormalCount) {
						aecNormalCount = 0;
						aecNormalSum = 0;
						i_stored_opensl_sys_delay = 0;
						aecAbnormalCount = 0;
					}
				} else {
					aecNormalSum += sysDelay;
					aecNormalCount++;
					i_stored_opensl_sys_delay = aecNormalSum / aecNormalCount;
				}
			}

			MJSdkData.inst().put("stored_opensl_sys_delay",
					Integer.toString(i_stored_opensl_sys_delay).getBytes());
			MJSdkData.inst().put("stored_opensl_normal_sys_delay_sum", Integer.toString(aecNormalSum).getBytes());
			MJSdkData.inst().put("stored_opensl_normal_count", Integer.toString(aecNormalCount).getBytes());
			MJSdkData.inst().put("stored_opensl_abnormal_count", Integer.toString(aecAbnormalCount).getBytes());
			Logger.info(TAG, "[OPENSL-AEC]after update, stored opensl data is: "
					+ i_stored_opensl_sys_delay + "," + aecNormalSum + "," + aecNormalCount + ","
					+ aecAbnormalCount);
		}
		MJSdkData.inst().put("stored_opensl_aec_error_code",
				Integer.toString(aecErrorCode).getBytes());
	}
	
	/**
	 * Sizes the volume-info array at two ints per AgcConfig volume entry and fills it from
	 * MJSdkDataVolInfo. It then loads the earpiece AGC mic level (default 127, floor 105) and the
	 * two speech amplification values (default 0).
	 */
	private void loadRatio() {
		params[VOLUMN_INFO_ARRAY_LEN] = AgcConfig.getInstance().getVolumeInfoCount() * 2;
		mVolumnInfoArray = new int[params[VOLUMN_INFO_ARRAY_LEN]];
		mVolumnInfo.loadObject(mVolumnInfoArray);

		byte[] data = null;
		if ((data = MJSdkData.inst().get("stored_agc_mic_level_earpiece")) != null) {
			String str = new String(data);
			Logger.info(TAG, "[AGC]Get stored earpiece mic level param:"
					+ str);
			try {
				params[AGC_MIC_LEVEL_EARPIECE] = Integer.parseInt(str);} 
			catch (NumberFormatException nfe) {
				params[AGC_MIC_LEVEL_EARPIECE] = 127;}
		} else {
			params[AGC_MIC_LEVEL_EARPIECE] = 127;
		}
		if(params[AGC_MIC_LEVEL_EARPIECE] < 105) {// set minimal level to 105 (-9db)
			params[AGC_MIC_LEVEL_EARPIECE] = 105;
			Logger.info(TAG, "[AGC]set earpiece mic level param as lowest: 105 (peek -9DB)");
		}
		
		if ((data = MJSdkData.inst().get("stored_speech_amp_earpiece")) != null) {
			String str = new String(data);
			Logger.info(TAG, "[AGC]Get stored speechAmpEarpiece:"
							+ str);
			try {
				params[SPEECH_AMP_EARPIECE] = Integer.parseInt(str);}
			catch (NumberFormatException nfe) {
				params[SPEECH_AMP_EARPIECE] = 0;}
		} else {
			params[SPEECH_AMP_EARPIECE] = 0;
		}
		if ((data = MJSdkData.inst().get("stored_speech_amp_louder")) != null) {
			String str = new String(data);
			Logger.info(TAG, "[AGC]Get stored speechAmpLouder:"
							+ str);
			try {
				params[SPEECH_AMP_LOUDER] = Integer.parseInt(str);}
			catch (NumberFormatException nfe) {
				params[SPEECH_AMP_LOUDER] = 0;}
		} else {
			params[SPEECH_AMP_LOUDER] = 0;
		}
	}

	/**
	 * Persists the volume info and blends each stored AGC value with the current one by integer
	 * averaging, so a single session moves the stored value only halfway.
	 */
	private void saveRatio() {
		if (mVolumnInfoArray !=  null) {
			mVolumnInfo.saveObject(mVolumnInfoArray);
		}

		byte data[] = null;
		String str = null;
		if ((data = MJSdkData.inst().get("stored_agc_mic_level_earpiece")) != null) {
			str = new String(data);
		} else {
			str = "0";
		}
		Logger.info(TAG, "[AGC]previous stored earpiece agc mic level is: " + str);
		int EarpieceAgcDigMicLevel = 0;
		try {
			EarpieceAgcDigMicLevel = Integer.parseInt(str);
		} catch(NumberFormatException e) {
			EarpieceAgcDigMicLevel = 0;
		}

		// A stored level inside 127..255 is averaged with the current one, so 200 and 150 give
		// 175; anything else, including a missing value read as 0, is replaced by the current
		// level.
		if (EarpieceAgcDigMicLevel >= 127 && EarpieceAgcDigMicLevel <= 255) {
			EarpieceAgcDigMicLevel = (EarpieceAgcDigMicLevel + params[AGC_MIC_LEVEL_EARPIECE]) / 2;
		} else {
			EarpieceAgcDigMicLevel = params[AGC_MIC_LEVEL_EARPIECE];
		}

		MJSdkData.inst().put("stored_agc_mic_level_earpiece",
				Integer.toString(EarpieceAgcDigMicLevel).getBytes());
		Logger.info(TAG, "[AGC]now stored earpiece agc mic level is: " + EarpieceAgcDigMicLevel);

		if ((data = MJSdkData.inst().get("stored_speech_amp_earpiece")) != null) {
			str = new String(data);
		} else {
			str = "0";
		}
		Logger.info(TAG, "[AGC]previous stored_speech_amp_earpiece is: " + str);
		int earpieceamp = 0;
		try {
			earpieceamp = Integer.parseInt(str);
		} catch(NumberFormatException e) {
			earpieceamp = params[SPEECH_AMP_EARPIECE];
		}

		// When the stored amp cannot be parsed, the current value stands in, so the average equals
		// the current value; a missing entry is read as 0, which halves the current value.
		earpieceamp = ( params[SPEECH_AMP_EARPIECE] + earpieceamp) / 2;

		MJSdkData.inst().put("stored_speech_amp_earpiece",
				Integer.toString(earpieceamp).getBytes());
		Logger.info(TAG, "[AGC]now stored_speech_amp_earpiece is: " + earpieceamp);

		if ((data = MJSdkData.inst().get("stored_speech_amp_louder")) != null) {
			str = new String(data);
		} else {
			str = "0";
		}
		Logger.info(TAG, "[AGC]previous stored_speech_amp_louder is: " + str);
		int louderamp = 0;
		try {
			louderamp = Integer.parseInt(str);
		} catch(NumberFormatException e) {
			louderamp = params[SPEECH_AMP_LOUDER];
		}

		louderamp = (params[SPEECH_AMP_LOUDER] + louderamp) / 2;

		MJSdkData.inst().put("stored_speech_amp_louder",
			Integer.toString(louderamp).getBytes());
		Logger.info(TAG, "[AGC]now stored_speech_amp_louder is: " + louderamp);
	}
	
	/**
	 * Overrides the CPU-derived AEC types with persisted ones and, if a speaker type is already
	 * set, reapplies it so params[AEC_MODE] follows the loaded configuration.
	 */
	private void loadAecMode() {
		byte [] data = null;
		if((data = MJSdkData.inst().get("aecModeEarphone")) != null) {
			aecModeConfig[EARPHONE] = Integer.parseInt(new String(data));
		}
		if((data = MJSdkData.inst().get("aecModeLoudspeaker")) != null) {
			aecModeConfig[LOUDSPEAKER] = Integer.parseInt(new String(data));
		}
		if(params[SPEAKER_TYPE] != -1) {
			changeSpeakerType(params[SPEAKER_TYPE]);
		}
	}
	
	private void saveAecMode() {
		MJSdkData.inst().put("aecModeEarphone", Integer.toString(aecModeConfig[EARPHONE]).getBytes());
		MJSdkData.inst().put("aecModeLoudspeaker", Integer.toString(aecModeConfig[LOUDSPEAKER]).getBytes());
	}
	
	/**
	 * Chooses AECM for both speakers when CpuInfo reports a maximum frequency below
	 * MAX_CPU_FREQ_LIMIT or CPUFeatures says full AEC is not supported, and full AEC otherwise.
	 * Build.MODEL values in MODELS_AECM_LOUDSPEAKER then force AECM on the loudspeaker only.
	 */
	private void calculateAecMode() {
		if((CpuInfo.hasFrequencyInfo() && CpuInfo.getMaxFrequency() < MAX_CPU_FREQ_LIMIT) || !CPUFeatures.isAecCapable()) {
			aecModeConfig[EARPHONE] = AECTYPE_WEBRTC_AECM;
			aecModeConfig[LOUDSPEAKER] = AECTYPE_WEBRTC_AECM;
		}
		else {
			aecModeConfig[EARPHONE] = AECTYPE_WEBRTC_AEC;
			aecModeConfig[LOUDSPEAKER] = AECTYPE_WEBRTC_AEC;
		}
		if(MODELS_AECM_LOUDSPEAKER.contains(Build.MODEL)) {
			aecModeConfig[LOUDSPEAKER] = AECTYPE_WEBRTC_AECM;
		}
	}
	
	/**
	 * Loads parameter slots 16, 17 and 18 from the three keys in defaultParamKeys, in the same
	 * order; a missing key keeps the built-in default.
	 */
	private void loadDefault() {
		byte [] data = null;
		for(int i = AGC_MODEL_STRESS; i < AGC_MODEL_STRESS + defaultParamKeys.length; ++i) {
			if((data = MJSdkData.inst().get(defaultParamKeys[i - AGC_MODEL_STRESS])) != null) {
				params[i] = Integer.parseInt(new String(data));
				Logger.info(TAG, "[LOAD DEFAULT PARAMS]" + defaultParamKeys[i - AGC_MODEL_STRESS] + " is: " + params[i]);
			}
		}
	}
	
	private void saveDefault() {
		for(int i = AGC_MODEL_STRESS; i < AGC_MODEL_STRESS + defaultParamKeys.length; ++i) {
			MJSdkData.inst().put(defaultParamKeys[i - AGC_MODEL_STRESS], Integer.toString(params[i]).getBytes());
			Logger.info(TAG, "[SAVE DEFAULT PARAMS]" + defaultParamKeys[i - AGC_MODEL_STRESS] + " is: " + params[i]);
		}
	}
	
	/**
	 * Marks every index, 50 in all, so the native side receives the whole table. The load steps
	 * then overwrite slots in order; loadDelay reads params[AUDIOTRACK_LOWDELAY_IN_MS], so any
	 * value already set there affects the working delay.
	 */
	synchronized public void loadParams() {
		if(MJSdkData.inst() == null) {
			Logger.error(TAG, "YYSdkData not initialized.");
		}
		
		resetParamsFlag();
		for(int i = 0; i < params.length; ++i) {
			markParamsChanged(i);
		}
		loadRatio();
		loadDelay();
		loadAdmPlayBuffer();
		loadAdmRecordBuffer();
		loadOpenslParams();
		loadOpenslDelay();
		loadComfortNoiseDB();
		if (AgcConfig.getInstance().isLowVoiceSuppressionEnabled()) {
            Logger.info(TAG, "[AGC] java enable LowVoiceSuppression");
            enableLowVoiceSuppression();
      	} else {
            Logger.info(TAG, "[AGC] java disable LowVoiceSuppression");
        		disableLowVoiceSuppression();
      	}
		Logger.info(TAG, "[AEC]Set preset system delay value:" + params[SYS_DELAY]
				+ "dataChanged:" +  String.valueOf(changedParamIndices));
		// Pushes the complete table once all loads and the low-voice-suppression switch are done.
		setAudioParams();
		
	}

	/**
	 * Marks the slots that are persisted afterwards before getAudioParams, so the change list
	 * names them when the native getter runs. It then saves the delay history for whichever
	 * playback path is active, plus the AGC data and AEC modes.
	 */
	synchronized public void storeAudioParams() {		
		resetParamsFlag();
		markParamsChanged(VOLUMN_INFO_ARRAY_LEN);
		markParamsChanged(AGC_MIC_LEVEL_EARPIECE);
		markParamsChanged(SPEECH_AMP_EARPIECE);
		markParamsChanged(SPEECH_AMP_LOUDER);
		for(int i = AGC_MODEL_STRESS; i < AGC_MODEL_STRESS + defaultParamKeys.length; ++i) {
			markParamsChanged(i);
		}
		
		getAudioParams();
		// OpenSL and the regular playback path keep separate delay histories under different keys,
		// so only the active one is updated.
		if(useOpenslPlay){
			Logger.debug(TAG, "useOpenslPlay,save delay");
			saveOpenslParams();
			saveOpenslDelay();
		}
		else
			saveDelay();
		saveRatio();
		saveAecMode();
	}

	/*
	 * set系统音量，当系统音量被改变时调用 Param:
	 * systemVolumeIndex:系统音量值， systemVolumeMax:系统最大音量值
	 */
	synchronized public void changeSystemVol(int systemVolumeIndex,
			int systemVolumeMax) {
		// A direct system-volume change ends any extra-volume stepping and zeroes the extra
		// volume. COMBINED_VOL is always re-marked and pushed, even when nothing else changed.
		mIsAdjustingExtraVol = false;
		resetParamsFlag();
		if (params[SYSTEM_VOL] != systemVolumeIndex) {
			params[SYSTEM_VOL] = systemVolumeIndex;
			markParamsChanged(SYSTEM_VOL);
		}
		if (params[EXTRA_VOL] != 0) {
			params[EXTRA_VOL] = 0;
			markParamsChanged(EXTRA_VOL);
		}
		if (params[SYSTEM_VOL_MAX] != systemVolumeMax) {
			params[SYSTEM_VOL_MAX] = systemVolumeMax;
			markParamsChanged(SYSTEM_VOL_MAX);
		}
		params[COMBINED_VOL] = params[SYSTEM_VOL] + params[EXTRA_VOL];
		markParamsChanged(COMBINED_VOL);
		setAudioParams();
	}

	/*
	 * 把额外音量设为0 setAudioParams
	 */
	synchronized public void resetExtraVol() {
		// Pushes only when the extra volume was non-zero; otherwise the native side is not called.
		resetParamsFlag();
		if (params[EXTRA_VOL] != 0) {
			params[EXTRA_VOL] = 0;
			markParamsChanged(EXTRA_VOL);
			setAudioParams();
		}
	}

	/*
	 * 系统音量不够大的时候，调整额外音量给setAudioParams() Param: systemVolumeIndex：系统音量值
	 * systemVolumeMax：系统最大音量值 Return： the current
	 * EXTRA_VOL(额外音量值)
	 */
	private boolean mIsAdjustingExtraVol = false;
	/**
	 * Steps volume with an extra range above the system maximum. Pressing up at the system maximum
	 * enters extra mode with extra 0, and each later up adds 1 up to params[EXTRA_VOL_MAX].
	 * Pressing down in extra mode subtracts 1, and going below 0 leaves extra mode. Returns the
	 * resulting params[EXTRA_VOL].
	 */
	synchronized public int adjustVolume(int systemVolumeIndex,
			int systemVolumeMax, boolean increase, boolean extraCompatible) {
		resetParamsFlag();
		
		int systemVol = params[SYSTEM_VOL];
		int extraVol = params[EXTRA_VOL];
		int volumeLevel = systemVolumeIndex;
		int modifiedExtraVol = extraVol;
		
		// A new system maximum invalidates the extra steps, so extra mode ends and the change is
		// pushed immediately.
		if (params[SYSTEM_VOL_MAX] != systemVolumeMax) {
			params[SYSTEM_VOL_MAX] = systemVolumeMax;
			markParamsChanged(SYSTEM_VOL_MAX);
			modifiedExtraVol = 0;
			mIsAdjustingExtraVol = false;
			setAudioParams();
		}
		
		// Without extra-volume support the index is only clamped to 0..systemVolumeMax; for
		// example, 17 with a maximum of 15 becomes 15.
		if (!extraCompatible) {
			if (volumeLevel > systemVolumeMax) {
				volumeLevel = systemVolumeMax;
			} else if (volumeLevel < 0) {
				volumeLevel = 0;
			}
		} else if (increase) {
			if (mIsAdjustingExtraVol) {
				++modifiedExtraVol;
				if (modifiedExtraVol > params[EXTRA_VOL_MAX]) {
					modifiedExtraVol = params[EXTRA_VOL_MAX];
				}
			} else if (systemVolumeIndex >= systemVolumeMax) {
				mIsAdjustingExtraVol = true;
				modifiedExtraVol = 0;
			} else {
				modifiedExtraVol = 0;
			}
		} else {
			if (mIsAdjustingExtraVol) {
				--modifiedExtraVol;
				if (modifiedExtraVol < 0) {
					mIsAdjustingExtraVol = false;
					modifiedExtraVol = 0;
				}
			} else if (systemVolumeIndex > 0) {
				modifiedExtraVol = 0;
			} else {
				modifiedExtraVol = 0;
				volumeLevel = 0;
			}
		}
		// The change list is not cleared between the two pushes, so the second one carries
		// COMBINED_VOL, SYSTEM_VOL and EXTRA_VOL together.
		if (systemVol != volumeLevel || extraVol != modifiedExtraVol) {
			params[COMBINED_VOL] = volumeLevel + modifiedExtraVol;
			markParamsChanged(COMBINED_VOL);
			setAudioParams();
			params[SYSTEM_VOL] = volumeLevel;
			params[EXTRA_VOL] = modifiedExtraVol;
			markParamsChanged(SYSTEM_VOL);
			markParamsChanged(EXTRA_VOL);
			setAudioParams();
		}		
		return params[EXTRA_VOL];
	}

	public int getExtraVol() {
		return params[EXTRA_VOL];
	}

	public int getExtraVolMax() {
		return params[EXTRA_VOL_MAX];
	}

	public int getSystemVol() {
		return params[SYSTEM_VOL];
	}
	
	/**
	 * Set by loadOpenslParams or by callers; storeAudioParams uses it to choose which delay
	 * history to update.
	 */
	private boolean useOpenslPlay = false;
	
	public void setUseOpenslPlay(boolean useOpenslPlay)
	{
		this.useOpenslPlay = useOpenslPlay;
	}
	
	public boolean isUsingOpenslPlay()
	{
		return useOpenslPlay;
	}
	
	private boolean useOpenslRecord = false;
	
	public void setUseOpenslRecord(boolean useOpenslRecord)
	{
		this.useOpenslRecord = useOpenslRecord;
	}
	
	public boolean isUsingOpenslRecord()
	{
		return useOpenslRecord;
	}
	
	public int getOpenslPlaySampleRate()
	{
		return params[SET_OPENSL_SAMPLE_RATE];
	}


	/**
	 * type indexes aecModeConfig and modeConfig, so it must be EARPHONE (0) or LOUDSPEAKER (1).
	 * Pushes only if the AEC mode or speaker type changed, and returns the AEC mode now in effect.
	 */
	synchronized public int changeSpeakerType(int type) {
		resetParamsFlag();
		boolean toSetParams = false;
		
		int toSetAecMode = aecModeConfig[type];
		if (toSetAecMode != params[AEC_MODE]) {
			params[AEC_MODE] = toSetAecMode;
			markParamsChanged(AEC_MODE);
			toSetParams = true;

			// Only a switch into full AEC (mode 1) takes the NS, VAD and NLP settings from that
			// speaker's row of modeConfig.
			if (params[AEC_MODE] == 1) {
				
				nsMode = modeConfig[type][NS];
				vadMode = modeConfig[type][VAD];
				nlpMode = modeConfig[type][NLP];

			}
		}

		if (type != params[SPEAKER_TYPE]) {
			params[SPEAKER_TYPE] = type;
			markParamsChanged(SPEAKER_TYPE);
			toSetParams = true;
		}
		Logger.info(TAG, "speaker type change: aecMode=" + params[AEC_MODE]
				+ ",speakerType=" + params[SPEAKER_TYPE]);

		if (toSetParams) {
			setAudioParams();
		}
		return params[AEC_MODE];
	}

	/**
	 * Pushes only when the route differs; route values are the OUTROUTE_ constants.
	 */
	synchronized public void changeAudioOutRoute(int route) {
		resetParamsFlag();
		if (route != params[AUDIO_OUT_ROUTE]) {
			params[AUDIO_OUT_ROUTE] = route;
			markParamsChanged(AUDIO_OUT_ROUTE);
			setAudioParams();
		}
	}

	public int getAudioOutRoute() {
		return params[AUDIO_OUT_ROUTE];
	}

	/**
	 * Values other than 0 and 1 are replaced with AEC for the earphone and AECM for any other
	 * speaker type. The change takes effect at once only if it targets the current speaker type.
	 */
	synchronized public void setAecModeConfig(int speakerType, int aecMode) {
		if (aecMode != 1 && aecMode != 0) {
	        Logger.info(TAG,"invalid aecMode value, now set to default: earphone = AEC, loudspeaker = AECM");
	        if(speakerType == EARPHONE) {
	        	aecMode = 1;
	        } else {
	        	aecMode = 0;
	        }
		}
		Logger.info(TAG, "setAecModeConfig speakerType=" + speakerType 
				+ ",aecMode=" + aecMode);
		aecModeConfig[speakerType] = aecMode;
		if(speakerType == params[SPEAKER_TYPE]) {
			changeSpeakerType(params[SPEAKER_TYPE]);
		}
	}
	
	/**
	 * Running-average delay between loadDelay and saveDelay; -1 when nothing was stored, 0 after a
	 * history reset.
	 */
	private int i_stored_sys_delay;
	private String str_stored_sys_delay;
	
	private int i_stored_opensl_sys_delay;
	private String str_stored_opensl_sys_delay;
	private MJSdkDataVolInfo mVolumnInfo = new MJSdkDataVolInfo();
	private int[] mVolumnInfoArray = null;

	private int nsMode;
	private int vadMode;
	private int nlpMode;

	private static final int NS = 0;
	private static final int VAD = 1;
	private static final int NLP = 2;
	/**
	 * Rows are indexed by speaker type and columns by NS, VAD and NLP.
	 */
	private int[][] modeConfig = {			
			{2, 0, 1},
			{3, 3, 2},
	};
	
	/**
	 * AEC type per speaker type (EARPHONE, LOUDSPEAKER), used by changeSpeakerType.
	 */
	private int[] aecModeConfig = {AECTYPE_WEBRTC_AECM, AECTYPE_WEBRTC_AECM};
	
	/**
	 * Indices into params; each constant must match its position in the params initializer below.
	 */
	private final int AEC_MODE = 0;
	public static final int SYS_DELAY = 1;
	private final int OPENSL_SYS_DELAY = 2;
	private final int ERR_CODE = 3;
	private final int VOLUMN_INFO_ARRAY_LEN = 4;
	private final int AGC_MIC_LEVEL_EARPIECE = 5;
	public static final int FAR_VOLUME_GAIN = 6;
	private final int SPEECH_AMP_EARPIECE = 7;
	private final int SPEECH_AMP_LOUDER = 8;

	public static final int COMFORT_NOISE_DB = 9;// 降噪db

	private final int NEAR_MIC_IN_BOOST = 10;
	private final int SPEAKER_TYPE = 11;
	/**
	 * Slot 18 sits after the stress slots 16 and 17 and is the third key in defaultParamKeys, so
	 * it is loaded and saved together with them.
	 */
	private final int FAR_SPEAKER_OUT_BOOST = 18;
	
	private final int AUDIO_OUT_ROUTE = 12;
	
	private final int SYSTEM_VOL = 13;
	private final int EXTRA_VOL = 14;
	private final int EXTRA_VOL_MAX = 15;
	private final int AGC_MODEL_STRESS = 16;
	private final int NS_MODEL_STRESS = AGC_MODEL_STRESS + 1;
	private final int COMBINED_VOL = 19;

	public static final int AUDIOTRACK_LOWDELAY_IN_MS = 20;
	private final int DELAY_FAR_DATA_FOR_AEC = 21;

	public static final int ADM_PLAY_BLOCK_NUM = 22;
	public static final int ADM_RECORD_BLOCK_NUM = 23;
	public static final int AEC_SUPPRESS_FURTHER = 24;

	private final int HEADSET_NEAR_MIC_IN_BOOST = 25;
	private final int HEADSET_FAR_SPEAKER_OUT_BOOST = 26;
	private final int HEADSET_STATUS = 27;

	private final int AUDIOTRACK_SAMPLE_RATE = 28;
	private final int DECODER_OUTPUT_SAMPLERATE = 29;

	private final int AUDIO_DEVICE_COMMAND = 30;

	private final int FAR_FILTER_COMPENSATE = 31;
	private final int SET_OPENSL_ENABLE = 32;
	private final int SET_OPENSL_SAMPLE_RATE = 33;
	private final int SET_OPENSL_MIN_BUFFER_SIZE = 34;
	private final int SET_OPENSL_RING_BUFFER_SIZE = 35;
	private final int SET_OPENSL_AEC_DELAY = 36;
	private final int NEAR_FILTER_COMPENSATE = 37;
	private final int EARPHONE_VOLUME_SOFT_ADJUST = 38;
	private final int SPEAKER_VOLUME_SOFT_ADJUST = 39;
	private final int RECORD_PARAMS = 40; 
	private final int NLP_STRESS_CONFIG = 41;
	private final int VAD_STRESS_CONFIG = 42;
	private final int SYSTEM_VOL_MAX = 43;
	
	private final int AUDIO_FUNC_SWITCH = 44;
	
	private final int PAUSE_AUDIO_PROCEDURE = 45;

	/**
	 * Size of the params table and of the change list; params holds exactly this many entries.
	 */
	private final int NUM_OF_PARAMS = 50;

	/**
	 * Keys accepted by getIntParamFromJava.
	 */
	private static final int CGET_PLAY_BUFFER_JITTER = 1001;
	private static final int CGET_RECORD_BUFFER_JITTER = 1002;
	private static final int CGET_AUDIO_ENABLE_TRAFFIC_SHAPER = 1003;
	private static final int CGET_AUDIOTRACK_LOWDELAY_IN_MS = 1004;
	private static final int CGET_SHOULD_AUDIO_PLAY_WAIT_ORDER = 1005;

	/**
	 * Keys accepted by setIntParamToJava.
	 */
	private static final int CSET_OPENSL_PLAY_STREAM_TYPE = 2001;
	private static final int CSET_OPENSL_PLAYING = 2002;
	private static final int CSET_PREPARE_FOR_PLAY = 2003;
	  
	public static final int DEFAULT_ADM_PLAY_BLOCK_NUM = 8;
	public static final int DEFAULT_ADM_RECORD_BLOCK_NUM = 8;
	
	/**
	 * The low nibble holds commands for the playback unit and the high nibble commands for the
	 * capture unit.
	 */
	public static final int AUDIO_DEVICE_COMMNAD_MASK_AUDIOPLAYUNIT = 0x0F;
	public static final int AUDIO_DEVICE_COMMAND_FLUSH_PLAYERS = 0x01;
	public static final int AUDIO_DEVICE_COMMAND_RESET_OPENSL_PLAY = 0x02;
	
	public static final int AUDIO_DEVICE_COMMNAD_MASK_AUDIOCAPUTREUNIT = 0xF0;
	public static final int AUDIO_DEVICE_COMMAND_RESET_AEC_FAR_QUEUE = 0x10;

	public final static String mBuildModel = Build.MODEL;
	/**
	 * Static map from the numeric ids in initParamsMap to params indices; it is refilled whenever
	 * an instance is constructed.
	 */
	public final static HashMap mMap = new HashMap();
	
	/**
	 * Defaults for every slot, in index order. RECORD_PARAMS packs 16000 | (1 << 16) = 81536, i.e.
	 * 16000 Hz with one channel, and slots 46 to 49 are padding up to NUM_OF_PARAMS.
	 */
	private int[] params = { 
			AECTYPE_WEBRTC_AEC,//0
			-1,  // delay,//1
			-1,// opensl_aec_delay
			0, // ERR_CODE,//3
			0,// volumnInfoArray.length,//4
			127, // AGC_MIC_LEVEL_EARPIECE, //5
			0x40, // 1.0f,//6 
			0, // speechAmpEarpiece,//7
			0, // speechAmpLouder, //8
			-66, // COMFORT_NOISE_DB, //9
			0x0100, // nearMicInBoost,//10
			-1, // speakerType,//11
			-1, // audioOutRoute,//12
			-1, // systemVol,//13
			0, // EXTRA_VOL,//14
			EXTRA_VOL_MAX_VALUE, // EXTRA_VOL_MAX,//15
			-1, // AGC_MODEL_STRESS,//16
			0x3333, // NS_MODEL_STRESS,//17
			0x0100, // farSpeakerBoost,//18
			-1, // combinedVol,//19
			0, // AUDIOTRACK_LOWDELAY_IN_MS,//20
			0, // DELAY_FAR_DATA_FOR_AEC,//21
			DEFAULT_ADM_PLAY_BLOCK_NUM, // ADM_PLAY_BLOCK_NUM
			DEFAULT_ADM_RECORD_BLOCK_NUM,
			0,// AEC_SUPPRESS_FURTHER

			0, // HEAD_SET_NEAR_MIC_IN_BOOST,//25
			0, // HEAD_SET_FAR_SPEAKER_OUT_BOOST,//26
			-1, //HEADSET_STATUS

			16000, //AUDIOTRACK_SAMPLE_RATE
			16000,//DECODER_OUTPUT_SAMPLERATE

			0, //AUDIO_DEVICE_COMMAND
			0, // FAR_FILTER_COMPENSATE
			0, // SET_OPENSL_ENABLE
			0, // SET_OPENSL_SAMPLE_RATE
			0, // SET_OPENSL_MIN_BUFFER_SIZE
			0, // SET_OPENSL_RING_BUFFER_SIZE
			0, // SET_OPENSL_AEC_DELAY
			0, // NEAR_FILTER_COMPENSATE
			0, // EARPHONE_VOLUME_SOFT_ADJUST
			0, // SPEAKER_VOLUME_SOFT_ADJUST
			81536,	// RECORD_PARAMS = samplerate & channelCount (16000 | 1 << 16)
			0x1121, // NLP_STRESS_CONFIG
			0x2222, // VAD_STRESS_CONFIG 
			-1,// SYSTEM_VOL_MAX
			1, // AUDIO_FUNC_SWITCH
			0, // PAUSE_AUDIO_PROCEDURE
			0, 0, 0, 0,
			};

	/**
	 * Order matters: entry i is persisted from params[AGC_MODEL_STRESS + i].
	 */
	private String[] defaultParamKeys = {
			"stored_agc_model_stress",
			"stored_ns_model_stress",
			"stored_far_speaker_out_boost",
	};
	
	/**
	 * Indices marked since the last resetParamsFlag; only the first changedParamNum entries are
	 * meaningful.
	 */
	private int[] changedParamIndices = new int[NUM_OF_PARAMS];
	private int changedParamNum = 0;
	
	/**
	 * The AEC delay without the low-delay offset; clearLowDelaySetting restores it into SYS_DELAY
	 * and setParamsFromIndex subtracts the offset from it.
	 */
	private int normalizedInitAecDelay = -1;

	/**
	 * Presets keyed by Build.MODEL, each with a sample rate and two sizes.
	 */
	private void initPresetOpenslParamsMap()
	{
		mPresetOpenslParamsMap.put("MI 4W", new OpenslPresetParams(this, 48000, 1920, 3840)); 
		mPresetOpenslParamsMap.put("MI 4C", new OpenslPresetParams(this, 48000, 1920, 3840)); 
		mPresetOpenslParamsMap.put("MI 4LTE", new OpenslPresetParams(this, 48000, 1920, 3840)); 
		mPresetOpenslParamsMap.put("MI NOTE LTE", new OpenslPresetParams(this, 48000, 1920, 3840)); 
		mPresetOpenslParamsMap.put("MI 3W", new OpenslPresetParams(this, 48000, 1920, 3840)); 
		mPresetOpenslParamsMap.put("MI 3C", new OpenslPresetParams(this, 48000, 1920, 3840)); 
		mPresetOpenslParamsMap.put("MI NOTE Pro", new OpenslPresetParams(this, 48000, 1920, 3840));
		mPresetOpenslParamsMap.put("Mi 4i", new OpenslPresetParams(this, 48000, 1920, 3840));
		mPresetOpenslParamsMap.put("HM NOTE 1S", new OpenslPresetParams(this, 16000, 1280, 2560));
	}
	
	private static final HashMap mPresetOpenslParamsMap = new HashMap ();

	/**
	 * Looks up a preset for this device's model and only logs when one is found.
	 */
	private void setOpenslParams()
	{
		OpenslPresetParams paramsSelected = (OpenslPresetParams)mPresetOpenslParamsMap.get(Build.MODEL);
		
		if(paramsSelected != null)
		{
			Logger.error(TAG, "OpenslParams Preset");
		}
	}
	
	/**
	 * Associates external numeric ids with params indices; several indices are private constants,
	 * so this map is one way to reach them by id.
	 */
	private void initParamsMap() {
		mMap.put(5, SYS_DELAY);
		mMap.put(7, FAR_VOLUME_GAIN);
		mMap.put(102, COMFORT_NOISE_DB);
		mMap.put(103, NEAR_MIC_IN_BOOST);
		mMap.put(104, FAR_SPEAKER_OUT_BOOST);
		mMap.put(107, DELAY_FAR_DATA_FOR_AEC);
		mMap.put(108, ADM_PLAY_BLOCK_NUM);
		mMap.put(109, ADM_RECORD_BLOCK_NUM);
		mMap.put(110, AEC_SUPPRESS_FURTHER);
		mMap.put(105, HEADSET_NEAR_MIC_IN_BOOST);
		mMap.put(106, HEADSET_FAR_SPEAKER_OUT_BOOST);
		mMap.put(111, FAR_FILTER_COMPENSATE);
		mMap.put(113, AUDIOTRACK_LOWDELAY_IN_MS);
		mMap.put(117, NEAR_FILTER_COMPENSATE);
		mMap.put(118, EARPHONE_VOLUME_SOFT_ADJUST);
		mMap.put(119, SPEAKER_VOLUME_SOFT_ADJUST);
		mMap.put(13, OPENSL_SYS_DELAY);
		mMap.put(126, NLP_STRESS_CONFIG);
		mMap.put(128, AUDIO_FUNC_SWITCH);
	}

	private void resetParamsFlag() {
		changedParamNum = 0;
	}
	
	/**
	 * Has room for NUM_OF_PARAMS marks; loadParams fills it exactly, so every caller must reset it
	 * before marking.
	 */
	private void markParamsChanged(int index) {
		changedParamIndices[changedParamNum++] = index;
	}
	
	/**
	 * Private so that only init can build the shared instance; it resets the change list and fills
	 * the static maps.
	 */
	private AudioParams(Context context) {
		mContext = context;
		resetParamsFlag();
		initParamsMap();
		initPresetOpenslParamsMap();
		setOpenslParams();
	}

	private static AudioParams instance = null;
	private static final int MAX_CPU_FREQ_LIMIT = 900000;
	private static final HashSet MODELS_AECM_LOUDSPEAKER = new HashSet();
	static {
		MODELS_AECM_LOUDSPEAKER.add("Nexus 4");
	}

	private int mPlayRecBalance = 0;
	/**
	 * Accumulates the signed balance passed in and returns 1 on every call.
	 */
	public int setPlayRecBalance(int playRecBalance) {
		mPlayRecBalance += playRecBalance;
		return 1;
	}
	public int getPlayRecBalance() {
		return mPlayRecBalance;
	}
	
	/**
	 * Returns 1 when the native initial delay equals the Java-side SYS_DELAY and -1 otherwise.
	 */
	public int checkAudioParamsAecDelay(){
		int tempDelay = fetchAecInitDelay();
		Logger.debug(TAG, "fetchAecInitDelay = " + tempDelay +" and params[SYS_DELAY] = "+params[SYS_DELAY]);
		if(tempDelay == params[SYS_DELAY])
			return 1;
		else
			return -1;
	}

	/**
	 * Turns low-delay playback off. When it was in range, SYS_DELAY gets back the unadjusted
	 * delay, or -1 if none is known; out-of-range values are simply zeroed.
	 */
	public void clearLowDelaySetting() {
		if (params[AUDIOTRACK_LOWDELAY_IN_MS] > 0 && params[AUDIOTRACK_LOWDELAY_IN_MS] <= MAX_VALUE_OF_AUDIOTRACK_LOWDELAY_IN_MS) {
			if (normalizedInitAecDelay > 0) {
				params[SYS_DELAY] = normalizedInitAecDelay;
				Logger.debug(TAG, "restore params[SYS_DELAY] = " + params[SYS_DELAY]);
				params[AUDIOTRACK_LOWDELAY_IN_MS] = 0;
			}
			else {
				params[SYS_DELAY] = -1;
				Logger.debug(TAG, "restore params[SYS_DELAY] = " + params[SYS_DELAY]);
				params[AUDIOTRACK_LOWDELAY_IN_MS] = 0;
			}
		} else {
			Logger.error(TAG, "[AEC]java: AUDIOTRACK_LOWDELAY_IN_MS is out of range, reset to 0");
			params[AUDIOTRACK_LOWDELAY_IN_MS] = 0;
		}
	}
	
	/**
	 * An index outside 0..49 returns -1, which is also the legitimate value of several unset
	 * slots.
	 */
	synchronized public int getParamsFromIndex(int index) {
		if (index >= 0 && index < NUM_OF_PARAMS)
			return params[index];
		return -1;		
	}
	
	/**
	 * Applies one value with per-index rules, records it in the change list and pushes the list.
	 * The delay and far-gain cases can reject the value, but setAudioParams still runs, then with
	 * an empty list.
	 */
	synchronized public void setParamsFromIndex(int index, int value) {
		resetParamsFlag();
		
		switch (index) {
		case AUDIOTRACK_LOWDELAY_IN_MS:
			Logger.debug(TAG, "[AEC]Get AUDIOTRACK_LOWDELAY_IN_MS parameter from server:" + value + " while previous value is " + params[AUDIOTRACK_LOWDELAY_IN_MS]);
			
			// Removes the previous offset first so the new one is subtracted from the unadjusted
			// delay rather than stacked on top; 200 with an old 40 and a new 30 ends at 170.
			if (params[AUDIOTRACK_LOWDELAY_IN_MS] > 0)
				clearLowDelaySetting();

			if (value > 0 && value <= MAX_VALUE_OF_AUDIOTRACK_LOWDELAY_IN_MS) {
				params[AUDIOTRACK_LOWDELAY_IN_MS] = value;
				if (normalizedInitAecDelay > 0) {
					params[SYS_DELAY] = normalizedInitAecDelay - params[AUDIOTRACK_LOWDELAY_IN_MS];
					if (params[SYS_DELAY] < 50) {
						clearLowDelaySetting();
						Logger.error(TAG,
							"[AEC]java: with the lowdelay setting, params[SYS_DELAY] is out of range (<50ms), so set params[AUDIOTRACK_LOWDELAY_IN_MS] = 0");
					}
					Logger.debug(TAG, "[AEC]java: real delay is " + params[SYS_DELAY] + " with params[AUDIOTRACK_LOWDELAY_IN_MS] = " + params[AUDIOTRACK_LOWDELAY_IN_MS]);
				}
			} else {
				Logger.error(TAG, "[AEC]java: AUDIOTRACK_LOWDELAY_IN_MS is out of range, reset to 0");
			}
			// Only SYS_DELAY is marked in this case; the low-delay value itself can be read
			// through getIntParamFromJava with CGET_AUDIOTRACK_LOWDELAY_IN_MS.
			markParamsChanged(SYS_DELAY);
			break;
		case SYS_DELAY:
			Logger.info(TAG, "[AEC]Get delay parameter from server:" + value);
			
			// In OpenSL mode the delay offered here is ignored.
			if(params[SET_OPENSL_ENABLE] > 0)
			{
				Logger.info(TAG, "[AEC]Skip server congif since now is OPENSL mode");
				break;
			}
			
			// A positive delay, whether locally stored or learned, takes precedence over the
			// offered value.
			if (params[SYS_DELAY] > 0) {
				break;
			}
			
			params[SYS_DELAY] = value;
			Logger.debug(TAG, "[AEC]Use delay value from server since no local stored info:" 
					+ params[SYS_DELAY] + " i_stored_sys_delay= " + i_stored_sys_delay);
			
			normalizedInitAecDelay = value;
			if (params[AUDIOTRACK_LOWDELAY_IN_MS] > 0 && params[AUDIOTRACK_LOWDELAY_IN_MS] <= MAX_VALUE_OF_AUDIOTRACK_LOWDELAY_IN_MS) {
				params[SYS_DELAY] = normalizedInitAecDelay - params[AUDIOTRACK_LOWDELAY_IN_MS];
				if (params[SYS_DELAY] < 50) {
					clearLowDelaySetting();
					Logger.error(TAG,
					"[AEC]java: with the lowdelay setting, params[SYS_DELAY] is out of range (<50ms), so set params[AUDIOTRACK_LOWDELAY_IN_MS] = 0");
				}
				Logger.debug(TAG, "[AEC]java: real delay is " + params[SYS_DELAY] + " with params[AUDIOTRACK_LOWDELAY_IN_MS] = " + params[AUDIOTRACK_LOWDELAY_IN_MS]);		
			}
			markParamsChanged(index);
			break;
		case FAR_VOLUME_GAIN:
			Logger.info(TAG, "[AGC]Get farVolumeGain parameter from server:" + value);
			// Accepted only within 16..192; the default is 0x40 (64).
			if(value >= 16 && value <= 192) {
				params[FAR_VOLUME_GAIN] = value;
				markParamsChanged(index);
				Logger.info(TAG, "[AGC]Use farVolumeGain value from server:" + params[index]);
			}
			break;				
		// Any other index is stored as given with no range check.
		default:
			params[index] = value;
			markParamsChanged(index);
			Logger.info(TAG, "[Params]Use index: " + index + " value from server:" + params[index]);
			break;
		}
		setAudioParams();
	}
	
	/**
	 * Each stat collects timing from update calls; the getters below read and reset it, so each
	 * reading covers the span since the previous one.
	 */
	private JitterStat playJitterStat = new JitterStat(this, "PlayJitter");
	private JitterStat recordJitterStat = new JitterStat(this, "RecordJitter");
	
	public void updatePlayerWriteTime(long nowMs, boolean bPlaying) {
		playJitterStat.update(nowMs, bPlaying);
	}

	public void updateRecorderReadTime(long nowMs, boolean bPlaying) {
		recordJitterStat.update(nowMs, bPlaying);
	}

	public void resetPlayerWriteTime() {
		playJitterStat.reset();
	}
	
	public void resetRecorderReadTime() {
		recordJitterStat.reset();
	}

	public int getPlayBufferJitterFromJava() {
		int res = playJitterStat.getJitter();
		playJitterStat.reset();
		return res;
	}
	
	public int getRecordBufferJitterFromJava() {
		int res = recordJitterStat.getJitter();
		recordJitterStat.reset();
		return res;
	}

	public int getAudioEnableTrafficShaperFromJava() {
		return ModelAudioProfiles.isTrafficShaperEnabled() ? 1 : 0;
	}

	/**
	 * Called by key; it needs init to have run. An unknown key returns the value passed in, so
	 * that argument serves as the caller's default.
	 */
	public static int getIntParamFromJava(int key, int value) {
		switch (key) {
			case CGET_PLAY_BUFFER_JITTER:
				return instance.getPlayBufferJitterFromJava();
			case CGET_RECORD_BUFFER_JITTER:
				return instance.getRecordBufferJitterFromJava();
			case CGET_AUDIO_ENABLE_TRAFFIC_SHAPER:
				return instance.getAudioEnableTrafficShaperFromJava();
			case CGET_AUDIOTRACK_LOWDELAY_IN_MS:
				return instance.params[AUDIOTRACK_LOWDELAY_IN_MS];
			case CGET_SHOULD_AUDIO_PLAY_WAIT_ORDER:
				return instance.shouldAudioPlayWaitOrder();
			default:
				return value;
		}
	}
	
	/**
	 * Returns 1 only when a device manager exists and reports it is waiting on a previous one; a
	 * missing manager counts as 0.
	 */
	private int shouldAudioPlayWaitOrder() {
		AudioDeviceManager deviceManager = AudioDeviceManager.getInstance();
		if (deviceManager != null) {
			if (deviceManager.isWaitingForPrevious(0)) {
				return 1;
			}
			else {
				return 0;
			}
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Returns -1 for unknown keys or when there is no device manager, except for
	 * CSET_OPENSL_PLAYING, which echoes the value it was given.
	 */
	public static int setIntParamToJava(int key, int value) {
		Logger.debug(TAG, "setIntParamToJava(" + key + ", " + value + ")");
		AudioDeviceManager deviceManager = AudioDeviceManager.getInstance();
		switch (key) {
			case CSET_OPENSL_PLAY_STREAM_TYPE:
				if (deviceManager != null) {
					return deviceManager.setOpenslPlayStream(value);
				}
				else {
					return -1;
				}
			// A positive value turns player looping on and triggers the OpenSL-started hook; zero
			// or a negative value only turns looping off.
			case CSET_OPENSL_PLAYING:
				Logger.debug(TAG, "CSET Opensl Playing :" + value);
				if (deviceManager != null) {
					deviceManager.setPlayerLooping(value > 0);
					if (value > 0) {
						deviceManager.onOpenslStarted();
					}
				}
				return value;
			case CSET_PREPARE_FOR_PLAY:
				Logger.debug(TAG, "CSET_PREPARE_FOR_PLAY");
				if (deviceManager != null) {
					return deviceManager.applyModeWorkaround();
				}
				else {
					return -1;
				}
			default:
				return -1;
		}
	}
	
	/**
	 * Only -1..2 (the HEADSETSTATUS_ constants) are forwarded; other values are dropped without a
	 * push.
	 */
	public void setHeadsetStatus(int value) {
		if (value >= HEADSETSTATUS_UNPREPARED && value <= HEADSETSTATUS_WITH_MIC) {
			setParamsFromIndex(HEADSET_STATUS, value);
		}
	}
	
	public void setAudioTrackSampleRate(int value) {
		setParamsFromIndex(AUDIOTRACK_SAMPLE_RATE, value);
	}
	
	public void setDecoderOutputSampleRate(int value) {
		setParamsFromIndex(DECODER_OUTPUT_SAMPLERATE, value);
	}
	
	/**
	 * Only the first byte of the stored entry is used as the block count, accepted within 1..49;
	 * otherwise DEFAULT_ADM_PLAY_BLOCK_NUM stays.
	 */
	private void loadAdmPlayBuffer() {
		byte[] data = null;
	    if ((data = MJSdkData.inst().get("adm_play_block_num")) != null && 
	    		0 < data[0] && 50 > data[0]) {
            params[ADM_PLAY_BLOCK_NUM] = data[0];
        }
	}
	
	private void loadAdmRecordBuffer() {
		byte[] data = null;
	    if ((data = MJSdkData.inst().get("adm_record_block_num")) != null && 
	    		0 < data[0] && 50 > data[0]) {
            params[ADM_RECORD_BLOCK_NUM] = data[0];
        }
	}
	
	/**
	 * Taken from the runtime config on every load, replacing the -66 default.
	 */
	private void loadComfortNoiseDB() {	
		params[COMFORT_NOISE_DB] = SdkEnvironment.CONFIG.comfortNoiseDb;
	}
	
	/**
	 * ORs the new bits onto pending ones, so commands accumulate: 0x01 followed by 0x10 leaves
	 * 0x11. Nothing in this class clears the bits.
	 */
	public void writeAudioDeviceCommand(int value) {
		int commandValue = params[AUDIO_DEVICE_COMMAND] | value;
		setParamsFromIndex(AUDIO_DEVICE_COMMAND, commandValue);
	}
	
	/**
	 * Packs the rate into the low 16 bits and the channel count into bits 16..19, so the rate must
	 * fit 0..65535 and the count 0..15; 16000 Hz mono gives 81536.
	 */
	public void setRecordSampleRateAndChannelCount(int samplerate, int channelCount) {
		int recordParams = (samplerate & 0xFFFF) | ((channelCount & 0x0F) << 16);
		setParamsFromIndex(RECORD_PARAMS, recordParams);
	}
	
	/**
	 * Pause and resume push just this one flag, 1 to pause and 0 to resume.
	 */
	synchronized public void pauseAudioProcedure(){
		resetParamsFlag();
		params[PAUSE_AUDIO_PROCEDURE] = 1;
		markParamsChanged(PAUSE_AUDIO_PROCEDURE);
		Logger.info(TAG, "[Params]Use index: " + PAUSE_AUDIO_PROCEDURE + " value :" + params[PAUSE_AUDIO_PROCEDURE]);
		setAudioParams();
	}
	
	synchronized public void resumeAudioProcedure(){
		resetParamsFlag();
		params[PAUSE_AUDIO_PROCEDURE] = 0;
		markParamsChanged(PAUSE_AUDIO_PROCEDURE);
		Logger.info(TAG, "[Params]Use index: " + PAUSE_AUDIO_PROCEDURE + " value :" + params[PAUSE_AUDIO_PROCEDURE]);
		setAudioParams();
	}
	
}
