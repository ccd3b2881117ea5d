/*
 * Wraps a native media engine and an Android bound service behind a single object that apps call
 * step by step. createSdk loads three native libraries, sets the output directories and audio
 * configuration, and builds the messenger, the audio device manager and the engine. Nearly every
 * later call first passes through checkSdkCreated. Before creation, such calls are logged and
 * dropped, or they throw in debug mode. bindService starts the service, and handleServiceConnected
 * gives it to the engine. release tears the parts down, clears the created flag so createSdk can
 * run again, and unbinds unless the AGC configuration asks to keep the binding.
 */
package com.melrora.mediasdk;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Environment;
import android.os.SystemClock;

import com.melrora.audio.AudioDeviceManager;
import com.melrora.audio.MJSdkData;
import com.melrora.audio.VersionInfo;
import com.melrora.audio.cap.AudioParams;
import com.melrora.audio.cap.AudioProcessConfig;
import com.melrora.base.config.AgcConfig;
import com.melrora.base.config.CpuInfo;
import com.melrora.update.LibraryUpdater;
import com.melrora.update.LibraryUpdaterSingleton;
import com.melrora.util.LocalIpFinder;
import com.melrora.util.Logger;
import com.melrora.util.NativeCrashLogger;
import com.melrora.util.SdkEnvironment;

import java.io.File;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each instance owns its own engine, device manager and messenger, while the static fields and the
 * configuration singletons it touches are shared by the whole process.
 */
public class MelroRa {
	public static final int EARPIECE = 0;
	public static final int LOUDSPEAKER = 1;
	/**
	 * The NETWORK_* codes skip 4, and none of them equals 0, which is the starting value of
	 * netType.
	 */
	public static final int NETWORK_WIFI = 1;
	public static final int NETWORK_2G = 2;
	public static final int NETWORK_3G = 3;
	public static final int NETWORK_UNKNOWN = 5;
	public static final int KARAOKE_STOP_REASON_INVALID_FILE_FORMAT = -1;
	public static final int KARAOKE_STOP_REASON_END_OF_FILE = 0;
	public static final int KARAOKE_STOP_REASON_STOP_WAS_CALLED = 1;
	public static final int OUTPUT_DEBUG = 0;
	public static final int OUTPUT_CONFIG = 1;
	/**
	 * The AUDIO_STAT_* indices run without gaps from 0 to 15.
	 */
	public static final int AUDIO_STAT_RECORD_DATA = 0;
	public static final int AUDIO_STAT_SEND_TO_MS_BY_BYTES = 1;
	public static final int AUDIO_STAT_SEND_TO_MS_BY_PACKETS = 2;
	public static final int AUDIO_STAT_RECEIVE_FROM_MS_BY_BYTES = 3;
	public static final int AUDIO_STAT_RECEIVE_FROM_MS_BY_PACKETS = 4;
	public static final int AUDIO_STAT_LOSS_FROM_MS_BY_PACKETS = 5;
	public static final int AUDIO_STAT_LOSS_BETWEEN_RECORD_ENCODED = 6;
	public static final int AUDIO_STAT_RTT_MS_MAX = 7;
	public static final int AUDIO_STAT_RTT_MS_MIN = 8;
	public static final int AUDIO_STAT_RTT_MS_AVG = 9;
	public static final int AUDIO_STAT_JITTER_MAX = 10;
	public static final int AUDIO_STAT_JITTER_MIN = 11;
	public static final int AUDIO_STAT_JITTER_AVG = 12;
	public static final int AUDIO_STAT_WRITE_TO_PLAYBUFFER_BY_BYTES = 13;
	public static final int AUDIO_STAT_WRITE_TO_PLAYBUFFER_BY_PACKETS = 14;
	public static final int AUDIO_STAT_MS_IP = 15;
	public static final int MEDIA_LOCALNET_QUALITYLOW = 20;
	public static final int MEDIA_REMOTENET_QUALITYLOW = 21;
	/**
	 * The OP_* codes cover 301 to 305, and the reset code 305 is listed first.
	 */
	public static final int OP_RESET_SERVER_LIST = 305;
	public static final int OP_ADD_SERVER_LIST = 301;
	public static final int OP_ADD_SERVER = 302;
	public static final int OP_REMOVE_SERVER = 303;
	public static final int OP_REMOVE_SERVER_LIST = 304;
	/**
	 * The MEDIA_* status codes run from 901 to 921 with no 907 or 908.
	 */
	public static final int MEDIA_SERVER_CONNECTED = 901;
	public static final int MEDIA_SERVER_CONNECTED_TCP = 902;
	public static final int MEDIA_SERVER_CONNECTING = 903;
	public static final int MEDIA_SERVER_CONNECT_FAIL = 904;
	public static final int MEDIA_P2P_CONNECTED = 905;
	public static final int MEDIA_P2P_DISCONNECTED = 906;
	public static final int MEDIA_PEER_CONNECTED = 909;
	public static final int MEDIA_PEER_NOT_ALIVE = 910;
	public static final int MEDIA_PEER_BECOME_ALIVE = 911;
	public static final int MEDIA_RECORDER_DEVICE_ERROR = 912;
	public static final int MEDIA_FIRST_VOICE_RECEIVED = 913;
	public static final int MEDIA_AUDIO_RECORD_ALL_ZERO = 914;
	public static final int MEDIA_NO_VOICE_PLAYED = 915;
	public static final int MEDIA_VOICE_PLAYED = 916;
	public static final int MEDIA_VOICE_QUALITY_LOW = 917;
	public static final int MEDIA_VOICE_QUALITY_NORMAL = 918;
	public static final int MEDIA_AUDIO_RECORD_STARTED = 919;
	public static final int MEDIA_REGET_MS_LIST = 920;
	public static final int MEDIA_RESET_AUDIO_RECORD_ALL_ZERO = 921;
	/**
	 * bindService sets this listener, handleServiceConnected reads it, and release sets it back to
	 * null.
	 */
	MelroRa.OnMediaServiceBoundListener mListener;
	private static boolean pauseaudio = false;
	boolean mIsVoipCall = false;
	private AtomicBoolean mIsCallModeSet = new AtomicBoolean(false);
	private String iplist = "";

	private MelroRa.OnPeriodNotifyVoiceResentListener mOnPeriodNotifyVoiceResentListener;

	/**
	 * Package-private; handleServiceConnected passes it to the engine, and checkSdkCreated prints
	 * it in its error message.
	 */
	MelroRaService mServiceImpl = null;
	public static int netType = 0;
	/**
	 * createSdk creates the engine and release sets it back to null, so any use outside a
	 * checkSdkCreated guard has to allow for null.
	 */
	MediaEngine mMediaInterface = null;
	/**
	 * Has the same lifetime as mMediaInterface: createSdk builds it and release destroys it and
	 * sets it to null.
	 */
	private AudioDeviceManager mADM = null;
	/**
	 * The engine takes this messenger in its constructor, and the listener setters store their
	 * callbacks in it.
	 */
	private MediaMessenger mMessenger = null;

	private static final String TAG = "yy-media";
	/**
	 * When true, checkSdkCreated throws instead of returning false, which turns a missed createSdk
	 * into a crash.
	 */
	private static boolean sIsDebug = false;
	private Context mContext = null;
	/**
	 * release calls unbindService only while this is true, then sets it to false.
	 */
	boolean mIsBound = false;
	/**
	 * Becomes true only at the very end of a successful createSdk and false again in release;
	 * every guarded call reads it.
	 */
	private boolean mIsSdkCreated = false;
	private boolean mIsCaller = false;
	/**
	 * The same connection object is passed to both bindService and unbindService, because Android
	 * unbinds by that object.
	 */
	private ServiceConnection mConnection = new MediaServiceConnection(this);
	/**
	 * These raw sets of device model name strings are filled once in the static initializer when
	 * the class loads.
	 */
	public static final HashSet MODELS_VOICE_COMMUNICATION = new HashSet();
	public static final HashSet MODELS_AECM_ON_EARPHONE = new HashSet();
	public static final HashSet MODELS_STEREO_ONLY;

	/**
	 * Does nothing if the SDK is already created. If a library fails to load, it returns early and
	 * leaves everything unset, so a later call tries again from the start.
	 */
	public final void createSdk() {
		if (this.mIsSdkCreated) {
			Logger.debug("yy-media", "sdk has been created...");
		} else {
			try {
				// The updater singleton is set up with this context and then loads each library
				// through this class's class loader.
				LibraryUpdater updater = LibraryUpdaterSingleton.initAndGet(this.mContext);
				// The three native libraries load in this order before any JNI call below; if one
				// fails, creation stops and the SDK stays not created.
				if (!updater.load("mjcommonlib", MelroRa.class.getClassLoader())
						|| !updater.load("newaudio", MelroRa.class.getClassLoader())
						|| !updater.load("mjutil", MelroRa.class.getClassLoader()))
					throw new UnsatisfiedLinkError("native library not loaded");
			} catch (UnsatisfiedLinkError error) {
				// Returning here leaves mIsSdkCreated false, so each guarded call after this is
				// rejected by checkSdkCreated.
				Logger.debug("yy-media", "### load library failed in melroraService!!!", error);
				return;
			}

			// The config output path is worked out again on every creation, and it ends with a
			// separator so names can be appended directly.
			SdkEnvironment.appFilesDir = this.mContext.getFilesDir().getPath();
			SdkEnvironment.configOutputDir = SdkEnvironment.appFilesDir + File.separator;
			// The debug output directory is set at most once per process, because the flag lives
			// in shared static state.
			if (!SdkEnvironment.debugFileOutputDirInit) {
				SdkEnvironment.debugOutputDir = Environment.getExternalStorageDirectory() + File.separator;
				SdkEnvironment.debugFileOutputDirInit = true;
			}

			Logger.info("yy-media", "[melroraAPI]create instance @" + SystemClock.uptimeMillis());
			Logger.info("yy-media", "[melroraAPI]SDK Version:" + VersionInfo.getVersionName());
			Logger.info("yy-media", "[melroraAPI]SDK Version Code:" + VersionInfo.getVersionCode());
			Logger.info("yy-media", "[melroraAPI]SDK Version Tag:" + VersionInfo.getBuildType());
			// Runs after the native libraries load and before the first JNI call below.
			NativeCrashLogger.init(this.mContext);
			// Sends version code, name, build type, the enabled flag and the platform string to
			// native code.
			MelroRaJniProxy.melrora_set_build_info(VersionInfo.getVersionCode(), VersionInfo.getVersionName(), VersionInfo.getBuildType(), VersionInfo.enabled, "Android");
			// The messenger must exist before the engine, which receives it in its constructor.
			this.mMessenger = new MediaMessenger();
			// AgcConfig.init runs before getInstance is used on the line with setMaxVolume.
			AgcConfig.init();
			// The limit comes from the device's maximum music-stream volume, so it differs between
			// devices.
			AudioManager am = (AudioManager)this.mContext.getSystemService(Context.AUDIO_SERVICE);
			int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Room above the stream maximum: for a maximum of 15 (the music stream) the AGC limit
			// becomes 15 + 4 + 1 = 20.
			AgcConfig.getInstance().setMaxVolume(maxVolume + 4 + 1);
			MJSdkData.init(this.mContext);
			AudioParams.init(this.mContext);
			SdkEnvironment.CONFIG.init();
			// The device manager and the engine are created after the shared configuration they
			// may read has been initialised.
			this.mADM = new AudioDeviceManager(this.mContext);
			this.mMediaInterface = new MediaEngine(this.mMessenger);
			// init is called on the engine as a separate step after it is constructed.
			this.mMediaInterface.init();
			// This flag is set last, so checkSdkCreated accepts calls only after every step above
			// has returned.
			this.mIsSdkCreated = true;
			Logger.debug("yy-media", "[melrora] Sdk Created.");
		}
	}

	/**
	 * Only stores the context; nothing is loaded or created until createSdk is called.
	 */
	public MelroRa(Context context) {
		this.mContext = context;
	}

	/**
	 * mIsCaller is set even when the SDK is not created, but the engine and the device manager are
	 * told only after creation.
	 */
	public final void setIsCaller() {
		Logger.debug("yy-media", "[melroraAPI]:setIsCaller = true");
		this.mIsCaller = true;
		if(this.checkSdkCreated()) {
			this.mMediaInterface.setCaller();
			this.mADM.prepareCall();
		}

	}

	public final void setIsGroupCall() {
		Logger.debug("yy-media", "[melroraAPI]:setIsGroupCall = true");
		if(this.checkSdkCreated()) {
			this.mMediaInterface.enableGroupCall();
			this.mADM.enableGroupCall();
		}

	}

	/**
	 * Returns true once createSdk has succeeded. Otherwise it logs the binding state and returns
	 * false, or throws IllegalStateException when sIsDebug is set.
	 */
	final boolean checkSdkCreated() {
		if (!this.mIsSdkCreated) {
			Logger.error("yy-media", "[melrora-svc]service haven\'t been bound!" + this.mIsBound + "##" + this.mServiceImpl + "##" + this.mIsSdkCreated);
			if (sIsDebug) {
				throw new IllegalStateException("melroraService haven\'t been bound!");
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * The current network type is read at call time and narrowed to a byte before it reaches the
	 * engine.
	 */
	public final void prepare(int uid, int appId, int channelId, byte[] identity, byte[] authToken, int timestamp) {
		Logger.debug("yy-media", "[melroraAPI]prepare:" + uid + "," + appId);
		if(this.checkSdkCreated()) {
			this.mMediaInterface.prepare(uid, appId, channelId, identity, authToken, timestamp, (byte)CpuInfo.getNetworkType(this.mContext));
			Logger.error("yy-audio", "[yyservice]set login info");
		}

	}

	/**
	 * Only asks the engine to save its audio parameters; it does not stop capture, sending or
	 * playback.
	 */
	public final void disconnect() {
		Logger.debug("yy-media", "[melroraAPI]disconnect");
		if(this.checkSdkCreated()) {
			this.mMediaInterface.saveAudioParams();
		}

	}

	/**
	 * The network types and the local IP are pushed to the engine before start, so it begins with
	 * up-to-date peer information.
	 */
	public final void startMedia() {
		Logger.debug("yy-media", "[melroraAPI]startMedia");
		if(this.checkSdkCreated()) {
			SdkEnvironment.localNetType = CpuInfo.getNetworkType(this.mContext);
			this.mMediaInterface.updatePeersNetworkType(SdkEnvironment.localNetType, SdkEnvironment.remoteNetType);
			this.mMediaInterface.updateLocalIp(LocalIpFinder.getLocalIp());
			this.mMediaInterface.start();
		}

	}

	/**
	 * Karaoke is stopped before the engine, then the cached IP and the environment are reset so
	 * the next startMedia reads them again.
	 */
	public final void stopMedia() {
		Logger.debug("yy-media", "[melroraAPI]stopMedia");
		if(this.checkSdkCreated()) {
			this.mMediaInterface.stopKaraoke();
			this.mMediaInterface.stop();
			LocalIpFinder.resetCachedIp();
			SdkEnvironment.reset();
		}

	}

	/**
	 * Returns false when the SDK is not created; otherwise it returns the engine's result.
	 */
	public final boolean setRecordPath(String path, String name) {
		Logger.debug("yy-media", "[melroraAPI]startRecord");
		return this.checkSdkCreated()?this.mMediaInterface.setRecordPath(path, name):false;
	}

	/**
	 * The device manager is told only after the engine has started capture.
	 */
	public final void startRecord() {
		Logger.debug("yy-media", "[melroraAPI]startRecord");
		if(this.checkSdkCreated()) {
			this.mMediaInterface.startCapture();
			this.mADM.onRecorderStarted();
		}

	}

	public final void stopRecord() {
		Logger.debug("yy-media", "[melroraAPI]stopRecord");
		if(this.checkSdkCreated()) {
			this.mMediaInterface.stopCapture();
		}

	}

	/**
	 * The uid is passed through unchanged; stopSend takes the same argument.
	 */
	public final void startSend(int uid) {
		Logger.debug("yy-media", "[melroraAPI]startSend");
		if(this.checkSdkCreated()) {
			this.mMediaInterface.startSend(uid);
		}

	}

	public final void stopSend(int uid) {
		Logger.debug("yy-media", "[melroraAPI]stopSend");
		if(this.checkSdkCreated()) {
			this.mMediaInterface.stopSend(uid);
		}

	}

	public final void startRecv() {
		Logger.debug("yy-media", "[melroraAPI]startRecv");
		if(this.checkSdkCreated()) {
			this.mMediaInterface.startRecv();
		}

	}

	public final void stopRecv() {
		Logger.debug("yy-media", "[melroraAPI]stopRecv");
		if(this.checkSdkCreated()) {
			this.mMediaInterface.stopRecv();
		}

	}

	/**
	 * The path goes to the engine as it is given, and format errors are left to the engine.
	 */
	public final void startKaraoke(String path) {
		Logger.debug("yy-media", "[melroraAPI]startKaraoke");
		if(this.checkSdkCreated()) {
			this.mMediaInterface.startKaraoke(path);
		}

	}

	public final void stopKaraoke() {
		Logger.debug("yy-media", "[melroraAPI]stopKaraoke");
		if(this.checkSdkCreated()) {
			this.mMediaInterface.stopKaraoke();
		}

	}

	public final void pauseKaraoke() {
		Logger.debug("yy-media", "[melroraAPI]pauseKaraoke");
		if(this.checkSdkCreated()) {
			this.mMediaInterface.pauseKaraoke();
		}

	}

	public final void resumeKaraoke() {
		Logger.debug("yy-media", "[melroraAPI]resumeKaraoke");
		if(this.checkSdkCreated()) {
			this.mMediaInterface.resumeKaraoke();
		}

	}

	public final void setKaraokeVolume(int level) {
		Logger.debug("yy-media", "[melroraAPI]setKaraokeVolume");
		if(this.checkSdkCreated()) {
			this.mMediaInterface.setKaraokeVolume(level);
		}

	}

	/**
	 * The listener is kept by the messenger, so release drops it and it has to be set again after
	 * the next createSdk.
	 */
	public final void setKaraokePlayerStatusListener(MelroRa.onKaraokePlayerStatusListener listener) {
		Logger.debug("yy-media", "[melroraAPI]setKaraokePlayerStatusListener");
		if(this.checkSdkCreated()) {
			this.mMessenger.setKaraokeListener(listener);
		}

	}

	/**
	 * Only the device manager is told; the engine is not involved.
	 */
	public final void setKaraokeHost(boolean use) {
		if(this.checkSdkCreated()) {
			this.mADM.setKaraokeHost(use);
		}

	}

	/**
	 * Muting the microphone updates both the engine and the device manager, while mutePlayer
	 * changes only the engine.
	 */
	public final void muteMe(boolean mute) {
		Logger.debug("yy-media", "[melroraAPI]mute me:" + mute);
		if(this.checkSdkCreated()) {
			this.mMediaInterface.setMute(mute);
			this.mADM.setMuted(mute);
		}

	}

	public final void mutePlayer(boolean mute) {
		Logger.debug("yy-media", "[melroraAPI]mute player:" + mute);
		if(this.checkSdkCreated()) {
			this.mMediaInterface.setPlayerMute(mute);
		}

	}

	/**
	 * Only enable reaches AudioProcessConfig; vol appears only in the log line.
	 */
	public final void enableAGC(boolean enable, int vol) {
		Logger.debug("yy-media", "[melroraAPI]enableAGC:" + enable + ",val=" + vol);
		if(this.checkSdkCreated()) {
			AudioProcessConfig.enableAGC(enable);
		}
	}

	/**
	 * The engine switches speakers first, then the device manager changes its speaker type.
	 */
	public final void changeSpeakerType() {
		if(this.checkSdkCreated()) {
			this.mMediaInterface.switchSpeaker();
			this.mADM.changeSpeakerType();
		}
	}

	/**
	 * Takes no arguments; the numbers in the log message are fixed text, and the engine call is
	 * setKeepAlive.
	 */
	public final void setBufferSize() {
		Logger.debug("yy-media", "[melroraAPI]setBufferSize:120/3000");
		if(this.checkSdkCreated()) {
			this.mMediaInterface.setKeepAlive();
		}
	}

	public final void setStereoPlayer() {
		Logger.debug("yy-media", "[melroraAPI]setStereoPlayer for device not support mono mix:true");
		if(this.checkSdkCreated()) {
			this.mMediaInterface.enableStereoPlayer();
		}
	}

	/**
	 * Changes the shared AgcConfig instance, so it affects the whole process rather than this
	 * object alone.
	 */
	public final void setJBMaxDelay() {
		Logger.debug("yy-media", "[melroraAPI]setJBMaxDelay=1000");
		if(this.checkSdkCreated()) {
			AgcConfig.getInstance().setJbMaxDelay();
		}
	}

	public final void setJBMinDelay() {
		Logger.debug("yy-media", "[melroraAPI]setJBMinDelay=80");
		if(this.checkSdkCreated()) {
			AgcConfig.getInstance().setJbMinDelay();
		}
	}

	public final void setPlayerMaxCount() {
		Logger.debug("yy-media", "[melroraAPI]setPlayerMaxCount=10");
		if(this.checkSdkCreated()) {
			this.mMediaInterface.setMaxPlayerCount();
		}
	}

	/**
	 * The listener is cleared first, so a service connection that arrives later notifies nobody.
	 */
	public final void release() {
		Logger.info("yy-media", "[melroraAPI]release melrora service.");
		this.mListener = null;
		if (!this.mIsSdkCreated) {
			Logger.debug("yy-media", "has no sdk to release...");
		} else {
			// The messenger shuts down before the engine and the device manager are released, and
			// each reference is set to null after its release.
			this.mMessenger.shutdown();
			this.mMessenger = null;
			AgcConfig.release();
			this.mMediaInterface.release();
			this.mMediaInterface = null;
			this.mADM.destroy();
			this.mADM = null;
			MJSdkData.release();
			// The logger stops near the end of teardown, after the components that may write to it
			// have been released.
			Logger.stop();
			// Clearing the flag lets createSdk run again on this same instance.
			this.mIsSdkCreated = false;
			Logger.debug("yy-media", "[melrora] Sdk Released.");
		}

		// AgcConfig.getInstance() is still called after AgcConfig.release() above; it decides
		// whether the service is unbound.
		if (!AgcConfig.getInstance().isKeepServiceBound()) {
			Logger.debug("yy-media", "[melrora]start unbind melrora service.");
			// unbindService throws if the connection is not bound, so it is called only while
			// mIsBound is true.
			if (this.mIsBound) {
				this.mContext.unbindService(this.mConnection);
			}
			this.mIsBound = false;
		}

	}

	public final void setEncoderType(int encoderType) {
		if(this.checkSdkCreated()) {
			this.mMediaInterface.setEncoderType(encoderType);
		}

	}

	/**
	 * Static and has no effect beyond writing a log line.
	 */
	public static void setSoundTouchEffect() {
		Logger.debug("yy-media", "[melroraAPI]setSoundTouchEffect:false,val=" + 0.0F);
	}

	public final void disableSendDoubleVoice() {
		Logger.debug("yy-media", "[melroraAPI]enableSendDoubleVoice:false");
		if(this.checkSdkCreated()) {
			this.mMediaInterface.disableDoubleVoice();
		}

	}

	public final void setVadConfig() {
		Logger.debug("yy-media", "[melroraAPI]setVadConfig:200,200");
		if(this.checkSdkCreated()) {
			this.mMediaInterface.setVadConfig();
		}

	}

	public final void disableCompactVoiceHeader() {
		Logger.debug("yy-media", "[melroraAPI]enable CompactVoiceHeader:false");
		if(this.checkSdkCreated()) {
			this.mMediaInterface.disableCompactVoiceHeader();
		}

	}

	public final void enableAudioLoop(boolean enable) {
		Logger.debug("yy-media", "[melroraAPI]enable AudioLoop:" + enable);
		if(this.checkSdkCreated()) {
			this.mMediaInterface.enableAudioLoop(enable);
		}

	}

	/**
	 * Turns the feature off in both the shared AgcConfig and the engine.
	 */
	public final void disableCallAudioRs() {
		Logger.debug("yy-media", "[melroraAPI]enable AudioYYCallAudioRS:false");
		if(this.checkSdkCreated()) {
			AgcConfig.getInstance().disableCallAudioRs();
			this.mMediaInterface.disableAppRs();
		}

	}

	public final void disableNewRs() {
		Logger.debug("yy-media", "[melroraAPI]enable AudioNewRS:false");
		if(this.checkSdkCreated()) {
			this.mMediaInterface.disableNewRs();
		}

	}

	/**
	 * AudioProcessConfig is static, so this and setAecmRoutingMode apply to the whole process.
	 */
	public final void enableAEC() {
		Logger.debug("yy-media", "[melroraAPI]enableAEC:true");
		if(this.checkSdkCreated()) {
			AudioProcessConfig.enableAecm(true);
		}

	}

	public final void setAecmRoutingMode(int routingMode) {
		Logger.debug("yy-media", "[melroraAPI]setAecMRoutingMode:" + routingMode);
		if(this.checkSdkCreated()) {
			AudioProcessConfig.setAecmRoutingMode(routingMode);
		}

	}

	/**
	 * Unlike the speaker and karaoke listeners, this one is given to the engine and not to the
	 * messenger.
	 */
	public final void setMediaReadyListener(MelroRa.OnMediaConnectionStatusListener listener) {
		Logger.info("yy-media", "[melroraAPI]setMediaReadyListener:" + listener);
		if(this.checkSdkCreated()) {
			this.mMediaInterface.setConnectionListener(listener);
		}

	}

	/**
	 * Test mode is a static setting of AudioDeviceManager, so it is not tied to this instance's
	 * device manager.
	 */
	public final void enableTestMode() {
		if(this.checkSdkCreated()) {
			AudioDeviceManager.enableTestMode();
		}

	}

	public final void disableTestMode() {
		if(this.checkSdkCreated()) {
			AudioDeviceManager.disableTestMode();
		}

	}

	public final void setOnSpeakerChangeListener(MelroRa.OnSpeakerChangeListener listener) {
		Logger.info("yy-media", "[melroraAPI]setOnSpeakerChangeListener:" + listener);
		if(this.checkSdkCreated()) {
			this.mMessenger.setSpeakerChangeListener(listener);
		}

	}

	public final void setLocalSpeakChangeListener(MelroRa.LocalSpeakChangeListener listener) {
		Logger.info("yy-media", "[melroraAPI]setLocalSpeakChangeListener:" + listener);
		if(this.checkSdkCreated()) {
			this.mMessenger.setLocalSpeakChangeListener(listener);
		}

	}

	public final void setLocalVadConfig() {
		Logger.debug("yy-media", "[melroraAPI]setLocalVadConfig:200,200");
		if(this.checkSdkCreated()) {
			this.mMediaInterface.setLocalVadConfig();
		}

	}

	/**
	 * Static and unguarded: it calls native code directly, so it needs the libraries that
	 * createSdk loads.
	 */
	public static void writeLog(String param) {
		MelroRaJniProxy.melrora_log_write(param);
	}

	/**
	 * Binds MelroRaService; once it connects, handleServiceConnected tells the listener.
	 */
	public final void bindService(MelroRa.OnMediaServiceBoundListener listener) {
		// BIND_AUTO_CREATE starts the service if it is not already running.
		Logger.info("yy-media", "[melroraAPI]bind melrora service.");
		// The listener is stored before binding, so it is already in place when the connection
		// callback arrives.
		this.mListener = listener;
		this.mContext.bindService(new Intent(this.mContext, MelroRaService.class), this.mConnection, Context.BIND_AUTO_CREATE);
	}

	// Called once the media service is connected; hands the service to the engine and notifies the listener.
	void handleServiceConnected() {
		// Without a listener, the engine is not given the service either.
		if (this.mListener != null) {
			// If the SDK is not created, the engine misses the service, but the listener is still
			// notified that the service is bound.
			if (this.checkSdkCreated()) {
				this.mMediaInterface.setService(this.mServiceImpl);
				Logger.debug("yy-media", "[melrora] onBoundSdk.");
			}
			this.mListener.onMediaServiceBound();
			Logger.debug("yy-media", "MediaSDK service connected");
		} else {
			Logger.debug("yy-media", "MediaSDK service connected but no listener to handle it");
		}
	}

	static {
		// Runs once when the class loads and fills the three model sets used as device lists.
		MODELS_VOICE_COMMUNICATION.add("MI-ONE Plus");
		MODELS_VOICE_COMMUNICATION.add("Galaxy Nexus");
		MODELS_AECM_ON_EARPHONE.add("MI 2");
		MODELS_STEREO_ONLY = new HashSet();
		MODELS_STEREO_ONLY.add("MI 2");
		MODELS_STEREO_ONLY.add("MI-ONE Plus");
		MODELS_STEREO_ONLY.add("MI 1S");
		MODELS_STEREO_ONLY.add("GIO-GiONEE C620");
		MODELS_STEREO_ONLY.add("Coolpad 5891");
	}

	public interface CallerFeeUseoutListener {
		void onCallerFeeUseout(int uid, int seq);
	}

	public interface LocalSpeakChangeListener {
		void onLocalSpeakChange(int status);
	}

	public interface LocalSpeakVolListener {
		void onLocalSpeakVol(int volume);
	}

	/**
	 * setMediaReadyListener registers this type with the engine.
	 */
	public interface OnMediaConnectionStatusListener {
		void onMediaConnectionStatusChange(int status);
	}

	/**
	 * bindService registers this type, and handleServiceConnected calls it.
	 */
	public interface OnMediaServiceBoundListener {
		void onMediaServiceBound();
	}

	public interface OnPeriodNotifyVoiceResentListener {
		void onPeriodNotifyVoiceResent(int count);
	}

	/**
	 * setOnSpeakerChangeListener registers this type with the messenger.
	 */
	public interface OnSpeakerChangeListener {
		void onSpeakerChange(int[] uids, int count);
	}

	public interface StatEventListener {
		void onStatEvent(StatEvent event);
	}

	public interface VoiceDetectListener {
		void onVoiceDetect(int[] uids, int count);
	}

	/**
	 * setKaraokePlayerStatusListener registers this type with the messenger.
	 */
	public interface onKaraokePlayerStatusListener {
		void onStart(int code);

		void onStop(int reason);
	}

	public interface onRingtoneCompletionListener {
		void onCompletion();
	}
}
