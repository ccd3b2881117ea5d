package com.melrora.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Handler;

import com.melrora.audio.cap.AudioParams;
import com.melrora.mediasdk.MelroRa;
import com.melrora.util.Logger;
import com.melrora.util.SdkEnvironment;
import com.melrora.video.shared.DaemonLooper;

import java.lang.reflect.Method;

/**
 * The device side of a call: audio mode, focus, speaker, Bluetooth SCO and wired headset routing,
 * and the start order of player, recorder and first setMode. Its helpers read the package-private
 * fields below.
 */
public final class AudioDeviceManager
{
	static final String TAG = "AudioDeviceManager";

	// Bounds, in ms, of the waits for the Bluetooth proxy and for an SCO connect or disconnect.
	private static final int PROXY_WAIT_MS = 1000;
	private static final int SCO_WAIT_MS = 2000;

	/**
	 * The last manager created. destroy() clears it only while it still points to that manager, so
	 * destroying an older manager leaves a newer one in place.
	 */
	private static AudioDeviceManager instance = null;
	/**
	 * Only onSpeakerToggled writes this, and it only clears it, so it stays false for the rest of
	 * the process.
	 */
	static boolean firstCall = true;
	private static boolean testMode = false;

	private final Context context;
	final AudioManager audioManager;
	// Never the main thread: SpeakerSwitchTask sleeps and waits on the SCO locks.
	final Handler handler;
	final RouteCheckTask switchTask;
	private final SpeakerSwitchTask speakerSwitchTask;
	private final FirstSetModeThread firstSetMode;
	private final HeadsetPlugReceiver headsetReceiver;
	private final ScoStateReceiver scoReceiver;
	private final AudioFocusListener focusListener;
	private final BluetoothAdapter bluetoothAdapter;
	/**
	 * True only when getProfileProxy accepted the request. When it is false,
	 * isBluetoothScoAvailable does not wait on proxyLock.
	 */
	private boolean proxyRequested = false;

	// Stages of the start order: 0 the player, 1 the recorder, 2 the first setMode.
	private final SlotInfo[] slots = new SlotInfo[3];

	// The mode in force before the call, and the mode the call keeps re-applying.
	private final int savedMode;
	private int callMode;

	private boolean groupCall = false;
	private boolean karaokeHost = false;
	private int openslPlayStream = -1;
	private boolean playerLooping = false;
	private boolean scoStarted = false;
	private MelroRa.OnMediaConnectionStatusListener statusListener = null;

	int focusState = 0;
	boolean errorPending = false;
	int recordSource = MediaRecorder.AudioSource.MIC;
	boolean firstRun = true;
	boolean bluetoothManaged = true;
	boolean bluetoothAutoToggle = true;

	int headsetState = 0;
	int headsetMicState = 0;
	String headsetName = "";
	boolean headsetRecheckPending = false;

	int bluetoothScoState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
	final Object scoConnectLock = new Object();
	final Object scoDisconnectLock = new Object();

	BluetoothHeadset bluetoothHeadset = null;
	Method connectAudioMethod = null;
	Method disconnectAudioMethod = null;
	final Object proxyLock = new Object();

	public AudioDeviceManager(Context ctx)
	{
		context = ctx;
		audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		handler = new Handler(DaemonLooper.getLooper());
		switchTask = new RouteCheckTask(this);
		speakerSwitchTask = new SpeakerSwitchTask(this);
		firstSetMode = new FirstSetModeThread(this);
		focusListener = new AudioFocusListener(this);
		savedMode = audioManager.getMode();
		callMode = savedMode;
		for (int i = 0; i < slots.length; ++i)
		{
			// Rank 0 everywhere until prepareCall, so isWaitingForPrevious answers false for every
			// stage.
			slots[i] = new SlotInfo(this, i, 0, -1);
		}
		updateRecordSource();

		headsetReceiver = new HeadsetPlugReceiver(this);
		context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		scoReceiver = new ScoStateReceiver(this);
		context.registerReceiver(scoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));

		// Null on a device without Bluetooth. The headset then stays null, SCO availability reads
		// false, and SCO start and stop go through AudioManager.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null)
		{
			proxyRequested = bluetoothAdapter.getProfileProxy(context, new BluetoothProfileListener(this), BluetoothProfile.HEADSET);
		}
		instance = this;
		Logger.info(TAG, "created, mode before call:" + savedMode);
	}

	public static AudioDeviceManager getInstance()
	{
		return instance;
	}

	static void onSpeakerToggled()
	{
		firstCall = false;
	}

	public static void enableTestMode()
	{
		testMode = true;
	}

	public static void disableTestMode()
	{
		testMode = false;
	}

	static String scoStateName(int state)
	{
		switch (state)
		{
			case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
				return "DISCONNECTED";
			case AudioManager.SCO_AUDIO_STATE_CONNECTED:
				return "CONNECTED";
			case AudioManager.SCO_AUDIO_STATE_CONNECTING:
				return "CONNECTING";
			case AudioManager.SCO_AUDIO_STATE_ERROR:
				return "ERROR";
			default:
				return "UNKNOWN(" + state + ")";
		}
	}

	public void destroy()
	{
		context.unregisterReceiver(headsetReceiver);
		context.unregisterReceiver(scoReceiver);
		if (bluetoothAdapter != null && bluetoothHeadset != null)
		{
			bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
		}
		if (firstSetMode.state == 1)
		{
			firstSetMode.cancel();
		}
		// Queued tasks are dropped before the mode is restored. restoreForcedMode also makes the
		// pre-call mode the call mode, so a check that still runs keeps it.
		handler.removeCallbacksAndMessages(null);
		audioManager.abandonAudioFocus(focusListener);
		if (scoStarted)
		{
			stopSco();
		}
		restoreForcedMode();
		if (instance == this)
		{
			instance = null;
		}
		Logger.info(TAG, "destroyed, mode restored:" + savedMode);
	}

	public void prepareCall()
	{
		// focusState changes only when focus is granted. A refused request leaves it as it was.
		if (audioManager.requestAudioFocus(focusListener, getPlayStream(), AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
		{
			focusState = 1;
		}
		// buildStartOrder replaces all three stages, so it runs before anything in this call marks
		// a stage finished.
		buildStartOrder();
		updateRecordSource();
		firstSetMode.requestMode(chooseCallMode());
		if (firstSetMode.state == 2)
		{
			// set at once, not by the thread, which marks its stage itself
			markStreamFinished(2);
		}
		handler.post(new SpeakerToggleTask(this));
		changeSpeakerType();
	}

	/**
	 * Test mode overrides the model profiles. When a model asks for both modes, in-call wins over
	 * communication. Otherwise MODE_NORMAL.
	 */
	private int chooseCallMode()
	{
		if (testMode)
		{
			return AudioManager.MODE_NORMAL;
		}
		if (ModelAudioProfiles.shouldUseInCallMode())
		{
			return AudioManager.MODE_IN_CALL;
		}
		if (ModelAudioProfiles.shouldUseCommMode())
		{
			return AudioManager.MODE_IN_COMMUNICATION;
		}
		return AudioManager.MODE_NORMAL;
	}

	public void enableGroupCall()
	{
		groupCall = true;
	}

	public void setKaraokeHost(boolean host)
	{
		karaokeHost = host;
		updateRecordSource();
	}

	public void setMuted(boolean mute)
	{
		audioManager.setMicrophoneMute(mute);
	}

	public void setConnectionStatusListener(MelroRa.OnMediaConnectionStatusListener listener)
	{
		statusListener = listener;
	}

	void notifyRecorderStatus(int code)
	{
		if (statusListener != null)
		{
			statusListener.onMediaConnectionStatusChange(code);
		}
	}

	// ---- call mode ----

	final void setAudioMode(int mode)
	{
		// Stored first, so checkMode and applyModeWorkaround re-apply this mode. The log reads
		// back what the driver actually took.
		callMode = mode;
		audioManager.setMode(mode);
		Logger.debug(TAG, "setAudioMode:" + mode + ", now:" + audioManager.getMode());
	}

	/**
	 * FirstSetModeThread sets the mode itself, so the call mode is read back from the driver.
	 */
	final void refreshAudioMode()
	{
		callMode = audioManager.getMode();
		handler.post(switchTask);
	}

	final void forceUpdateAudioMode()
	{
		audioManager.setMode(callMode);
	}

	final void checkMode()
	{
		if (audioManager.getMode() != callMode)
		{
			Logger.warn(TAG, "mode " + audioManager.getMode() + " differs from call mode " + callMode);
			audioManager.setMode(callMode);
		}
	}

	/**
	 * Also makes the pre-call mode the call mode, so a later check does not put the call mode back.
	 */
	final void restoreForcedMode()
	{
		callMode = savedMode;
		audioManager.setMode(savedMode);
	}

	/**
	 * Returns 1 only when the mode had to be set and the set took. It returns 0 when the mode
	 * already matched or the set failed. A failure posts one ErrorTimeoutTask 10 s later, and
	 * errorPending keeps repeated failures from queueing more.
	 */
	public int applyModeWorkaround()
	{
		if (audioManager.getMode() == callMode)
		{
			return 0;
		}
		audioManager.setMode(callMode);
		if (audioManager.getMode() == callMode)
		{
			return 1;
		}
		Logger.error(TAG, "setMode(" + callMode + ") did not take, mode:" + audioManager.getMode());
		if (!errorPending)
		{
			errorPending = true;
			handler.postDelayed(new ErrorTimeoutTask(this), 10000);
		}
		return 0;
	}

	// ---- start order ----

	/**
	 * CONFIG.startOrder (server key 123) holds one decimal digit per stage: units the player, tens
	 * the recorder, hundreds the first setMode. A digit is the stage's rank (1 starts first); a
	 * stage waits until every stage of lower rank has finished. 0 leaves a stage out, so 0 orders
	 * nothing; e.g. 201 starts the player before the first setMode. The player's stage ends when
	 * OpenSL reports it started, the recorder's when MelroRa.startRecord() starts the capture, the
	 * first setMode's when the mode is set.
	 */
	private synchronized void buildStartOrder()
	{
		// Another example: 312 ranks the recorder 1, the player 2 and the first setMode 3. The
		// player waits for the recorder, and the setMode waits for both.
		int order = SdkEnvironment.CONFIG.startOrder;
		for (int i = 0; i < slots.length; ++i, order /= 10)
		{
			int rank = order % 10;
			// start: the rank; end: the highest rank it waits for.
			slots[i] = new SlotInfo(this, i, rank, rank - 1);
			// Only ranked stages are reset to unfinished (0). A rank 0 stage is never waited for,
			// whatever its state.
			if (rank > 0)
			{
				slots[i].state = 0;
			}
		}
	}

	/**
	 * True while a ranked stage of lower rank than this one is unfinished. A rank 0 stage has end
	 * -1 and never waits. Stages that share a rank do not wait for each other.
	 */
	public synchronized boolean isWaitingForPrevious(int stage)
	{
		for (SlotInfo s : slots)
		{
			if (s.start > 0 && s.start <= slots[stage].end && s.state != 2)
			{
				return true;
			}
		}
		return false;
	}

	final synchronized void markStreamFinished(int stage)
	{
		slots[stage].state = 2;
	}

	public void onOpenslStarted()
	{
		markStreamFinished(0);
	}

	public void onRecorderStarted()
	{
		markStreamFinished(1);
	}

	// ---- speaker and Bluetooth ----

	public void changeSpeakerType()
	{
		// One switch queued at a time; it reads the speakerphone state when it runs.
		handler.removeCallbacks(speakerSwitchTask);
		handler.post(speakerSwitchTask);
	}

	final void finishSpeakerSwitch()
	{
		firstRun = false;
	}

	final void setForceModeAsDriverMode()
	{
		stopSco();
		checkMode();
	}

	/**
	 * Waits once, for at most PROXY_WAIT_MS, for a requested proxy that has not arrived. A timeout
	 * or interrupt falls through to the null test.
	 */
	final boolean isBluetoothScoAvailable()
	{
		if (!audioManager.isBluetoothScoAvailableOffCall())
		{
			return false;
		}
		synchronized (proxyLock)
		{
			if (bluetoothHeadset == null && proxyRequested)
			{
				try
				{
					proxyLock.wait(PROXY_WAIT_MS);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
		// Read once, so the null test and the call use the same object.
		BluetoothHeadset headset = bluetoothHeadset;
		return headset != null && !headset.getConnectedDevices().isEmpty();
	}

	/**
	 * scoStarted is set before the start, so stopSco undoes it even if the connect never
	 * completes. Routing to SCO is switched on even when the wait times out.
	 */
	final void setBluetoothScoOn()
	{
		if (bluetoothScoState != AudioManager.SCO_AUDIO_STATE_CONNECTED)
		{
			scoStarted = true;
			if (!invokeProxy(connectAudioMethod))
			{
				audioManager.startBluetoothSco();
			}
			synchronized (scoConnectLock)
			{
				// Re-checked under the lock, so a state that is already CONNECTED does not cost a
				// full wait.
				if (bluetoothScoState != AudioManager.SCO_AUDIO_STATE_CONNECTED)
				{
					try
					{
						scoConnectLock.wait(SCO_WAIT_MS);
					}
					catch (InterruptedException e)
					{
					}
				}
			}
		}
		audioManager.setBluetoothScoOn(true);
	}

	/**
	 * Blocks for up to SCO_WAIT_MS, and only when this manager had started SCO.
	 */
	final void fallbackToEarphoneBlocked()
	{
		if (stopSco())
		{
			synchronized (scoDisconnectLock)
			{
				if (bluetoothScoState != AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
				{
					try
					{
						scoDisconnectLock.wait(SCO_WAIT_MS);
					}
					catch (InterruptedException e)
					{
					}
				}
			}
		}
	}

	/**
	 * Routes off SCO and stops the SCO this manager started; true when it stopped one.
	 */
	private boolean stopSco()
	{
		// Routing leaves SCO even when the SCO link was not started here.
		audioManager.setBluetoothScoOn(false);
		if (!scoStarted)
		{
			return false;
		}
		scoStarted = false;
		if (!invokeProxy(disconnectAudioMethod))
		{
			audioManager.stopBluetoothSco();
		}
		return true;
	}

	/**
	 * False when there is no method or headset, or the call throws. The caller then uses
	 * AudioManager.
	 */
	private boolean invokeProxy(Method method)
	{
		BluetoothHeadset headset = bluetoothHeadset;
		if (method == null || headset == null)
		{
			return false;
		}
		try
		{
			method.invoke(headset);
			return true;
		}
		catch (Exception e)
		{
			Logger.warn(TAG, method.getName() + " failed: " + e);
			return false;
		}
	}

	final int getBluetoothScoState()
	{
		return bluetoothScoState;
	}

	// ---- play and record ----

	final int getPlayStream()
	{
		// A negative OpenSL stream counts as unset.
		if (testMode || karaokeHost)
		{
			return AudioManager.STREAM_MUSIC;
		}
		return openslPlayStream >= 0 ? openslPlayStream : AudioManager.STREAM_VOICE_CALL;
	}

	/**
	 * Returns the stream actually in effect, which differs from the argument in test mode or for a
	 * karaoke host.
	 */
	public int setOpenslPlayStream(int stream)
	{
		openslPlayStream = stream;
		return getPlayStream();
	}

	public void setPlayerLooping(boolean looping)
	{
		playerLooping = looping;
	}

	private void updateRecordSource()
	{
		// Mic types 2 and 3 select the call and communication sources. Any other value records
		// from the mic.
		switch (ModelAudioProfiles.getMicTypeBits(getPlayStream()))
		{
			case 2:
				recordSource = MediaRecorder.AudioSource.VOICE_CALL;
				break;
			case 3:
				recordSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
				break;
			default:
				recordSource = MediaRecorder.AudioSource.MIC;
				break;
		}
	}

	final String describePlayback()
	{
		return "play stream:" + getPlayStream() + (playerLooping ? " looping" : " idle") + (groupCall ? ", group call" : "");
	}

	final String describeRecord()
	{
		return "record source:" + recordSource;
	}

	/**
	 * Runs after each server config batch.
	 */
	public void verifyServerConfig()
	{
		updateRecordSource();
		AudioParams.inst().loadOpenslParams();
		// During a call (the first setMode done) a new server mode choice takes effect now.
		int mode = chooseCallMode();
		if (firstSetMode.state == 2 && mode != callMode)
		{
			setAudioMode(mode);
		}
	}
}
