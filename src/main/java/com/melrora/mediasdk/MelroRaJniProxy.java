/*
 * Links the native media engine and the Java layer: the native methods declared here drive the
 * engine, and the public on-methods handle incoming events and settings. Configuration arrives as
 * parallel key/value arrays and is decoded into the shared SdkEnvironment.CONFIG and AudioParams
 * singletons, after which device settings are collected and checked. Speaker, voice, volume,
 * ringtone, karaoke and statistics events go as numbered commands to the MediaEngine given to
 * setmjmediaInterface. Connection codes are mapped to MelroRa constants for the listener given to
 * setMediaReadyListener. Events that arrive while their target is still null are dropped, so the
 * setters must run first.
 */
package com.melrora.mediasdk;

import com.melrora.audio.AudioDeviceManager;
import com.melrora.audio.stats.CpuUsageMonitor;
import com.melrora.audio.cap.AudioParams;
import com.melrora.util.Logger;
import com.melrora.util.SdkEnvironment;

public class MelroRaJniProxy {
	private int native_mediaHandler = 0;
	private int native_mediaSdkHelper = 0;

	private MelroRaService mMediaService = null;

	public void setmjmediaService(MelroRaService service) {
		mMediaService = service;
	}

	/**
	 * Target of every relayed sendCommand call and source of the heartbeat monitor; while null,
	 * relayed events are dropped and both usage getters return 0.
	 */
	private MediaEngine mMediaInterface = null;

	public void setmjmediaInterface(MediaEngine mediaInterface) {
		mMediaInterface = mediaInterface;
	}

	/**
	 * Applies each key[i]/value[i] pair in array order, so a repeated key keeps its last value.
	 * Keys whose cases clear each other's flags (4 and 8, 114 and 123, 116) depend on that order.
	 * value must be at least as long as key, or indexing throws ArrayIndexOutOfBoundsException;
	 * extra values are ignored. collectDevice, printConfig and verifyServerConfig run once after
	 * the loop, even when key is empty.
	 */
	public void onCallConfig(int[] key, int[] value) {
		for (int i = 0; i < key.length; ++i) {
			int k = key[i];
			int v = value[i];

			Logger.error(TAG, "[net-adapter]key:" + k + " -> value:" + v);
			switch (k) {
			// Keys 1 and 2 store an AEC mode for the EARPHONE and LOUDSPEAKER routes respectively.
			case 1:
				AudioParams.inst().setAecModeConfig(AudioParams.EARPHONE, v);
				break;
			case 2:
				AudioParams.inst().setAecModeConfig(AudioParams.LOUDSPEAKER, v);
				break;
			case 3:
				// One value drives two opposite flags: 1 sets the tiny recorder backup, 0 sets
				// simple group call, and any other value clears both.
				SdkEnvironment.CONFIG.enableTinyRecorderBackup = v == 1;
				SdkEnvironment.CONFIG.enableSimpleGroupCall = v == 0;
				break;
			case 4:
				SdkEnvironment.CONFIG.enableInterFrapF = v == 1;
				// Keys 4 and 8 exclude each other: turning one on clears the other, while turning
				// one off leaves the other as it was.
				if (v == 1) {
					SdkEnvironment.CONFIG.enableInterFrapF_2 = false;
				}
				break;
			case 6:
				// The cast keeps only the low 8 bits, so 300 is stored as 44.
				SdkEnvironment.CONFIG.put = (byte)v;
				break;
			case 8:
				SdkEnvironment.CONFIG.enableInterFrapF_2 = v == 1;
				if (v == 1) {
					SdkEnvironment.CONFIG.enableInterFrapF = false;
				}
				break;
			case 9:
				AudioParams.inst().setUseOpenslPlay(v == 1);
				break;
			case 101:
				// Only 0..111 are taken as a channel id; anything else, such as -1 or 112,
				// switches the remote channel off and resets the id to 0.
				if (v >= 0 && v <= 111) {
					SdkEnvironment.CONFIG.remoteChannelId = (byte)v;
					SdkEnvironment.CONFIG.remoteChannelOff = false;
				}
				else {
					SdkEnvironment.CONFIG.remoteChannelId = 0;
					SdkEnvironment.CONFIG.remoteChannelOff = true;
				}
				break;
			case 108:
				// Only 1..49 are accepted; an out-of-range value keeps the previous setting
				// instead of resetting it.
				if (v > 0 && 50 > v) {
					SdkEnvironment.CONFIG.deval = (byte)v;
				}
				break;

			case 109:
				if (v > 0 && 50 > v) {
					SdkEnvironment.CONFIG.noiseSuppressionLevel = (byte)v;
				}
				break;
			case 114:
				SdkEnvironment.CONFIG.resetRecorderOnAudioTrackUp = v != 0;
				// Start order takes precedence: if key 123 already stored a positive start order,
				// this flag is forced back off even for a nonzero v.
				if (SdkEnvironment.CONFIG.startOrder > 0) {
					Logger.warn(TAG,
							"KeyAudioStartOrder received, KeyResetRecorderOnAudioTrackUp ignored.");
					SdkEnvironment.CONFIG.resetRecorderOnAudioTrackUp = false;
				}
				break;
			case 115:
				// values above 127 are signed bytes sent as unsigned
				if (v > Byte.MAX_VALUE) {
					// Setting the upper 24 bits makes v equal its byte value, so 200 becomes -56
					// and the stored byte is -56.
					v |= 0xFFFFFF00;
				}
				SdkEnvironment.CONFIG.upmix = (byte)v;
				break;
			case 116:
				// Same widening as key 115; here the widened v also feeds the nonzero test below.
				if (v > Byte.MAX_VALUE) {
					v |= 0xFFFFFF00;
				}
				SdkEnvironment.CONFIG.downmix = (byte)v;
				// A nonzero downmix clears both flags set by keys 4 and 8; a later key 4 or 8 in
				// the same array can set one of them again.
				if (v != 0) {
					SdkEnvironment.CONFIG.enableInterFrapF = false;
					SdkEnvironment.CONFIG.enableInterFrapF_2 = false;
				}
				break;
			case 121:
				// positive values pack four two-digit decimal fields
				if (v < 0) {
					// A negative value records -1 and zero records 0, and both leave the four
					// version fields untouched; only positive values decode them.
					SdkEnvironment.CONFIG.toggleOn = -1;
				}
				else if (v > 0) {
					SdkEnvironment.CONFIG.toggleOn = 1;
					// For v = 7050301, verA = 1, verB = 3, verC = 5 and verD = 7.
					SdkEnvironment.CONFIG.verA = (byte)(v % 100);
					SdkEnvironment.CONFIG.verB = (byte)(v / 100 % 100);
					SdkEnvironment.CONFIG.verC = (byte)(v / 10000 % 100);
					SdkEnvironment.CONFIG.verD = (byte)(v / 1000000 % 100);
				}
				else {
					SdkEnvironment.CONFIG.toggleOn = 0;
				}
				break;
			case 122:
				if (v < 0) {
					SdkEnvironment.CONFIG.deviceUse15 = -1;
				}
				else if (v > 0) {
					Logger.error("AudioRecordThread", "Server requires to use opensl record");
					SdkEnvironment.CONFIG.deviceUse15 = 1;
					// Same packing as key 121, except that deviceD keeps one decimal digit. For v
					// = 123040506, deviceA = 6, deviceB = 5, deviceC = 4, and deviceD = 3, taken
					// from 123 % 10.
					SdkEnvironment.CONFIG.deviceA = (byte)(v % 100);
					SdkEnvironment.CONFIG.deviceB = (byte)(v / 100 % 100);
					SdkEnvironment.CONFIG.deviceC = (byte)(v / 10000 % 100);
					SdkEnvironment.CONFIG.deviceD = (byte)(v / 1000000 % 10);
				}
				else {
					SdkEnvironment.CONFIG.deviceUse15 = 0;
				}
				break;
			case 123:
				if (v > 0) {
					// A positive start order cancels any reset flag from key 114, mirroring the
					// check there, so within this method the two are never left both active.
					SdkEnvironment.CONFIG.startOrder = v;
					if (SdkEnvironment.CONFIG.resetRecorderOnAudioTrackUp) {
						Logger.warn(TAG,
								"KeyAudioStartOrder received, KeyResetRecorderOnAudioTrackUp ignored.");
						SdkEnvironment.CONFIG.resetRecorderOnAudioTrackUp = false;
					}
				}
				else {
					// Zero or a negative value clears the start order but does not restore a reset
					// flag that was cleared earlier.
					SdkEnvironment.CONFIG.startOrder = 0;
				}
				break;
			case 124:
				if (v == 1) {
					SdkEnvironment.CONFIG.recorderPE = true;
				}
				else {
					SdkEnvironment.CONFIG.recorderPE = false;
				}
				break;
			case 200:
				SdkEnvironment.CONFIG.enableGroupMixVoiceReLay = v == 1;
				break;
			case 201:
				SdkEnvironment.CONFIG.enablePlayBack = v == 1;
				break;
			case 202:
				SdkEnvironment.CONFIG.enableStartRecording = v == 1;
				break;
			case 203:
				SdkEnvironment.CONFIG.serverSwitch203 = v == 1;
				break;
			case 204:
				SdkEnvironment.CONFIG.serverSwitch204 = v == 1;
				break;
			case 205:
				SdkEnvironment.CONFIG.mask = (byte)v;
				break;
			case 206:
				// All four fill-buffer fields are cleared first, so values from keys 207 and 208
				// survive only if those keys come after 206 in the same array.
				SdkEnvironment.CONFIG.enableFillBuffer = 0;
				SdkEnvironment.CONFIG.enableFillBufferForGroup = 0;
				SdkEnvironment.CONFIG.enableFillBufferForFriendVideo = 0;
				SdkEnvironment.CONFIG.enableFillBufferForDeviceUse08 = 0;
				// The low bits set enableFillBuffer. Bit 0 stores Integer.MIN_VALUE and ignores
				// bits 1..3; otherwise bits 1..3 map to result bits 0..2, so v = 0x6 gives 0x1 |
				// 0x2 = 3.
				if ((v & 0x1) != 0) {
					SdkEnvironment.CONFIG.enableFillBuffer = Integer.MIN_VALUE;
				}
				else {
					if ((v & 0x2) != 0) {
						SdkEnvironment.CONFIG.enableFillBuffer |= 0x1;
					}
					if ((v & 0x4) != 0) {
						SdkEnvironment.CONFIG.enableFillBuffer |= 0x2;
					}
					if ((v & 0x8) != 0) {
						SdkEnvironment.CONFIG.enableFillBuffer |= 0x4;
					}
				}

				// Bits 16..20 set the group field the same way, with bit 20 mapping to 0x40000000;
				// for example, v = 0x120000 gives 0x40000001.
				if ((v & 0x10000) != 0) {
					SdkEnvironment.CONFIG.enableFillBufferForGroup = Integer.MIN_VALUE;
				}
				else {
					if ((v & 0x20000) != 0) {
						SdkEnvironment.CONFIG.enableFillBufferForGroup |= 0x1;
					}
					if ((v & 0x40000) != 0) {
						SdkEnvironment.CONFIG.enableFillBufferForGroup |= 0x2;
					}
					if ((v & 0x80000) != 0) {
						SdkEnvironment.CONFIG.enableFillBufferForGroup |= 0x4;
					}
					if ((v & 0x100000) != 0) {
						SdkEnvironment.CONFIG.enableFillBufferForGroup |= 0x40000000;
					}
				}
				Logger.info(
						"yy-audio",
						"VIDEO_CONFIG: ENC:"
								+ SdkEnvironment.CONFIG.enableFillBuffer
								+ ", DEC:"
								+ SdkEnvironment.CONFIG.enableFillBufferForGroup);
				break;
			case 207:
				// Stored as the raw value, unlike the bit decoding of key 206.
				SdkEnvironment.CONFIG.enableFillBufferForFriendVideo = v;
				break;
			case 208:
				SdkEnvironment.CONFIG.enableFillBufferForDeviceUse08 = v;
				break;
			case 215:
				// Inverted: 0 sets the native speaker flag and any other value clears it.
				SdkEnvironment.CONFIG.isNativeSpeeker = (v == 0);
				break;
			default:
				// Unlisted keys go to AudioParams when its index map contains them; keys it does
				// not know are dropped without a log beyond the one above.
				if (null != AudioParams.mMap.get(k)) {
					AudioParams.inst().setParamsFromIndex((Integer)AudioParams.mMap.get(k), v);
				}
				break;
			}
		}
		SdkEnvironment.CONFIG.collectDevice();
		SdkEnvironment.CONFIG.printConfig();
		AudioDeviceManager.getInstance().verifyServerConfig();
	}

	private MelroRa.OnMediaConnectionStatusListener mMediaConnStatusListener = null;

	/**
	 * The same listener object serves onMsgCallBack and the device manager, so both report
	 * connection status through it.
	 */
	public void setMediaReadyListener(MelroRa.OnMediaConnectionStatusListener listener) {
		mMediaConnStatusListener = listener;
		AudioDeviceManager.getInstance().setConnectionStatusListener(listener);
	}

	/**
	 * Command 2 carries the array of user ids along with the status.
	 */
	public void onSpeakerChange(int[] userId, int status) {
		if (mMediaInterface != null) {
			mMediaInterface.sendCommand(2, userId, status);
		}
	}

	public void onLocalSpeakChange(int speaking) {
		if (mMediaInterface != null) {
			mMediaInterface.sendCommand(3, speaking);
		}
	}

	/**
	 * Command 9 carries the user id list and the detected voice type.
	 */
	public void onVoiceDetectCallBack(int[] uidLst, int voiceType) {
		if (mMediaInterface != null) {
			mMediaInterface.sendCommand(9, uidLst, voiceType);
		}
	}

	public void onCallerFeeUseoutCallBack(int sessionId, int userId) {
		if (mMediaInterface != null) {
			mMediaInterface.sendCommand(10, sessionId, userId);
		}
	}

	/**
	 * Same as onCallConfig, with one extra log line first.
	 */
	public void setCallConfig(int[] key, int[] value) {
		Logger.error("AudioMicTest", "setCallConfig");
		onCallConfig(key, value);
	}


	/**
	 * Maps engine message codes to MelroRa status constants. Codes 8, 10, 13, 14 and any other
	 * unlisted code are logged and passed through unchanged as the raw status. Nothing is
	 * delivered while no listener is set.
	 */
	public void onMsgCallBack(int type){
		if (mMediaConnStatusListener == null) {
			Logger.error(TAG, "mMediaConnStatusListener empty");
			return;
		}
		switch (type) {
			case 0:
				mMediaConnStatusListener.onMediaConnectionStatusChange(MelroRa.MEDIA_SERVER_CONNECTED);
				break;
			case 1:
				mMediaConnStatusListener.onMediaConnectionStatusChange(MelroRa.MEDIA_SERVER_CONNECTED_TCP);
				break;
			case 2:
				mMediaConnStatusListener.onMediaConnectionStatusChange(MelroRa.MEDIA_SERVER_CONNECTING);
				break;
			case 3:
				mMediaConnStatusListener.onMediaConnectionStatusChange(MelroRa.MEDIA_SERVER_CONNECT_FAIL);
				break;
			case 4:
				mMediaConnStatusListener.onMediaConnectionStatusChange(MelroRa.MEDIA_PEER_CONNECTED);
				break;				
			case 5:
				mMediaConnStatusListener.onMediaConnectionStatusChange(MelroRa.MEDIA_PEER_NOT_ALIVE);
				break;
			case 6:
				mMediaConnStatusListener.onMediaConnectionStatusChange(MelroRa.MEDIA_PEER_BECOME_ALIVE);
				break;
			case 7:
				mMediaConnStatusListener.onMediaConnectionStatusChange(MelroRa.MEDIA_REGET_MS_LIST);
				break;
			case 9:
				mMediaConnStatusListener.onMediaConnectionStatusChange(MelroRa.MEDIA_RECORDER_DEVICE_ERROR);				
				break;
			case 11:
				mMediaConnStatusListener.onMediaConnectionStatusChange(MelroRa.MEDIA_P2P_CONNECTED);
				break;
			case 12:
				mMediaConnStatusListener.onMediaConnectionStatusChange(MelroRa.MEDIA_P2P_DISCONNECTED);
				break;
			case 15:
				mMediaConnStatusListener.onMediaConnectionStatusChange(MelroRa.MEDIA_FIRST_VOICE_RECEIVED);				
				break;
			case 16:
				mMediaConnStatusListener.onMediaConnectionStatusChange(MelroRa.MEDIA_NO_VOICE_PLAYED);				
				break;
			case 17:
				mMediaConnStatusListener.onMediaConnectionStatusChange(MelroRa.MEDIA_VOICE_PLAYED);
				break;
			case 18:
				mMediaConnStatusListener.onMediaConnectionStatusChange(MelroRa.MEDIA_VOICE_QUALITY_LOW);				
				break;
			case 19:
				mMediaConnStatusListener.onMediaConnectionStatusChange(MelroRa.MEDIA_VOICE_QUALITY_NORMAL);				
				break;
				
			default:
				Logger.error(TAG, "unrecognized error msg=" + type);
				mMediaConnStatusListener.onMediaConnectionStatusChange(type);
				break;
		}
	}

	public void onLocalSpeakVol(int speakVol) {
		if (mMediaInterface != null) {
			mMediaInterface.sendCommand(4, speakVol);
		}
	}

	/**
	 * Command 5 carries no arguments.
	 */
	public void onRingtoneCompletion() {
		if (mMediaInterface != null) {
			mMediaInterface.sendCommand(5);
		}
	}

	/**
	 * Karaoke start and stop are relayed as commands 6 and 7, carrying the start code or the stop
	 * reason.
	 */
	public void onKaraokePlayerStart(int code) {
		if (mMediaInterface != null) {
			mMediaInterface.sendCommand(6, code);
		}
	}

	public void onKaraokePlayerStop(int reason) {
		if (mMediaInterface != null) {
			mMediaInterface.sendCommand(7, reason);
		}
	}
	private MelroRa.StatEventListener mStatEventListener;

	public void setStatEventListener(MelroRa.StatEventListener listener) {
		mStatEventListener = listener;
	}

	/**
	 * The stat type and float value are forwarded together as command 8.
	 */
	public void onStatEvent(int type, float value) {
		if (mMediaInterface != null) {
			mMediaInterface.sendCommand(8, type, value);
		}
	}

	/**
	 * Reports total PSS memory only while an engine with a heartbeat monitor exists; otherwise it
	 * returns 0, which looks the same as a real zero reading.
	 */
	public int getMemoryUsage() {
		if (mMediaInterface == null || mMediaInterface.getHeartbeat() == null) {
			return 0;
		}
		return CpuUsageMonitor.getTotalPssMemory();
	}


	/**
	 * Returns 0 when either the engine or its heartbeat monitor is missing; otherwise returns the
	 * monitor's peak value.
	 */
	public int getCPUUsage() {
		if (mMediaInterface != null) {
			CpuUsageMonitor heartbeat = mMediaInterface.getHeartbeat();
			if (heartbeat != null) {
				return heartbeat.takePeakUsage();
			}
		}
		return 0;
	}

	/**
	 * Applies the priority to the calling thread; when the platform refuses with
	 * SecurityException, it returns false instead of throwing, and other exceptions still
	 * propagate.
	 */
	public boolean setThreadPriority(int priority) {
		boolean result = true;
		try {
			android.os.Process.setThreadPriority(priority);
		}
		catch (java.lang.SecurityException e) {
			result = false;
			Logger.error(TAG, "permission denied.");
		}
		return result;
	}

	/**
	 * Works like onCallConfig but applies only key 4130; other keys are logged and ignored, value
	 * must be at least as long as key, and verifyServerConfig is not called afterwards.
	 */
	public void onMediaParams(int[] key, int[] value) {
		for (int i = 0; i < key.length; ++i) {
			int k = key[i];
			int v = value[i];

			Logger.error(TAG, "[mediaparams]key:" + k + " -> value:" + v);
			switch (k) {
			case 4130:
				SdkEnvironment.CONFIG.stopUsingRecorder = v;
				break;
			default:
			}
		}
		SdkEnvironment.CONFIG.collectDevice();
		SdkEnvironment.CONFIG.printConfig();
	}



	private static final String TAG = "yy-media";

	/**
	 * The native implementations must already be loaded into the process, or any call here throws
	 * UnsatisfiedLinkError.
	 */
	public native void melrora_createSdkIns();

	public native void melrora_releaseSdkIns();


	public native void melrora_start();

	public native void melrora_stop();

	public native void melrora_set_machine_info(byte[] jinfo, byte[] jinfo2);

	/**
	 * The two short[][] lists are passed through as given, next to the address buffers and version
	 * fields.
	 */
	public native void melrora_prepare(int appId, int userId, int session, byte[] ip3List, byte[] ipBuf, int version, int ipType, byte audioPlayerType, int[] ip2List, short[][] ssrcList, short[][] playerSsrcList);

	public native void melrora_update_ms(int[] addr, short[][] recorderSsrcList, short[][] playSsrcList);

	public native void melrora_set_seat_uids(int[] uids);

	public native void melrora_connect();

	public native void melrora_disconnect();

	public native void melrora_join_channel(int gid, int session, int cseq, int[] invites, short[][] ssrcList, short[][] playerSsrcList);

	public native void melrora_leave_channel();

	public native void melrora_set_conn_number(int main);

	public native boolean melrora_set_record_path(String dir, String entry);


	public native void melrora_start_capture();

	public native void melrora_stop_capture();

	public native void melrora_start_send(int udpType);

	public native void melrora_stop_send(int udpType);


	public native void melrora_start_recv();

	public native void melrora_stop_recv();


	public native void melrora_stop_all();

	public native void melrora_networkChange();


	public native void melrora_start_karaoke(String path);

	public native void melrora_stop_karaoke();

	public native void melrora_pause_karaoke();

	public native void melrora_resume_karaoke();

	public native int melrora_get_karaoke_file_duration();

	public native int melrora_get_karaoke_current_play_position();

	public native int melrora_set_karaoke_current_play_position(int milliseconds);

	public native void melrora_set_karaoke_volume(int volume);

	public native int melrora_get_karaoke_volume();

	public native void melrora_set_mic_volume(int volume);

	public native int melrora_get_mic_volume();

	public native int melrora_get_mic_min_volume();

	public native int melrora_get_mic_max_volume();

	public native int melrora_get_karaoke_min_volume();

	public native int melrora_get_karaoke_max_volume();

	public native void melrora_add_karaoke_sound_effect(String path);

	public native void melrora_play_sound_effect_file(String path);

	public native int melrora_enable_audio_loop(boolean flag);

	public native void melrora_enable_mic_test(boolean flag);

	public native void melrora_set_new_encoder_type(int type);

	public native void melrora_setFixCompactHeader(boolean type);

	public native byte[] melrora_get_version();

	public native int melrora_get_version_code();

	public native byte[] melrora_get_version_tag();

	public native void melrora_set_jitter_mode(int mode);

	public native void melrora_switch_to_speaker(boolean toDefault);

	public native void melrora_mute_me(boolean mute);

	public native void melrora_mute_player(boolean mute);

	public native void melrora_set_call_accepted(boolean isCalled);

	public native void melrora_pause_media_from_server(int pauseMask, int reason, int[] addr, int[] udpType);

	public native void melrora_resume_media_from_server(int pauseMask, int reason, int[] addr, int[] udpType);

	public native void melrora_pause_media();

	public native void melrora_resume_media();

	public native void melrora_enable_peer_alive_check(boolean enable, int timeout);

	public native void melrora_enable_agc(boolean enabled);

	public native void melrora_enable_reverb(boolean enable);

	public native void melrora_set_volume_level(int level);

	public native void melrora_set_is_caller(boolean is_caller);

	public native void melrora_set_max_player_count(int count);

	public native void melrora_enable_send_double_voice(boolean doubleVoice);

	public native void melrora_enable_compact_voice_header(boolean headerCompact);

	public native void melrora_enable_p2p(boolean enable, boolean requestByme);

	public native void melrora_enable_app_rs(boolean enable);

	public native void melrora_enable_support_fast_mode(boolean support);

	public native boolean melrora_is_fast_mode_enable();

	public native void melrora_get_fast_stat(int[] infos);

	public native void melrora_enable_new_rs(boolean enable);

	public native void melrora_enable_voip_call(boolean fromVoipCall);

	public native boolean melrora_is_rs_enable();

	public native void melrora_enable_multiframe_switch(boolean enable);

	public native void melrora_enable_app_cong_avoid(boolean enable);

	public native boolean melrora_is_in_p2p_mode();

	public native int melrora_get_rtt();


	public native int melrora_get_rttMs();

	public native int melrora_get_rttRs();


	public native void melrora_get_audio_play_stat(int[] infoes);

	public native void melrora_get_audio_send_stat(int []infoes);

	public native int melrora_get_bytes_read();

	public native int melrora_get_bytes_write();

	public native int melrora_get_bytes_read_per_second();

	public native int melrora_get_bytes_write_per_second();

	public native int melrora_get_total_bytes_read();

	public native int melrora_get_total_bytes_write();

	public native int melrora_get_play_loss_rate();

	public native void melrora_stop_statistics();

	public native int melrora_get_voice_broken_time();

	public native int melrora_get_voice_broken_count();

	public native void melrora_update_peers_network_type(int type, int natType);

	public native void melrora_update_localIp(int ip);


	public native void melrora_set_is_group_call(boolean isGroupCall);

	public native void melrora_set_use_stereo_player(boolean isStereo);

	public native void melrora_set_vad_config(int vadType, int vadLevel);

	public native void melrora_set_local_vad_config(int vadType, int vadLevel);

	public native void melrora_play_ringtone(byte[] ringtone, boolean play);

	public native void melrora_stop_play_ringtone();

	public native void melrora_set_debug_mode(boolean inDebug);

	/**
	 * This method and the build, proxy and log natives below are static, so they can be called
	 * without an instance.
	 */
	public native static void melrora_set_jitter_debug_mode(boolean inDebug);

	public native void melrora_send_callee_answered();


	public native void melrora_enable_any_frame(boolean v);


	public native static void melrora_set_build_info(int version_code, String version_name, String srcroot,
			boolean isQgbSdk, String extParams);

	public native static void melrora_set_proxy_info(boolean enable, int type , short version);

	public native static void melrora_set_proxy_auth_name(boolean bAuth, String name, String passw);


	public native void melrora_add_dtmf_event(byte event);


	public native int melrora_get_statistics_data_by_type(int type);


	/**
	 * Unlike its neighbours, this native has no melrora_ prefix, so its native symbol name differs
	 * accordingly.
	 */
	public native void flushPlayJitterBuffers();




	public native static void melrora_log_write(String msg);

}
