/*
 * Robolectric tests that check what a call does to the audio device side: AudioParams indices, the
 * output route, the AudioManager mode, microphone mute and audio focus. setUp registers
 * MelroRaService's binder so that bindService has a connection to deliver. Every test calls
 * start(), which creates the SDK, binds, lets the connection arrive on the main looper and starts
 * media. Work posted to the main looper and to DaemonLooper runs only when the test idles them, so
 * drain() or an explicit idle sits between an action and its assertion. tearDown resets
 * process-wide state so later tests start clean.
 */
package com.melrora.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.melrora.audio.cap.AudioParams;
import com.melrora.mediasdk.MelroRa;
import com.melrora.mediasdk.MelroRaService;
import com.melrora.util.SdkEnvironment;
import com.melrora.video.shared.DaemonLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/**
 * The device side of a call, driven through MelroRa as an app drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioDeviceManagerTest {
	/**
	 * AudioParams index that param() reads for the speaker state: 1 with the speakerphone on and 0
	 * with it off, after changeSpeakerType.
	 */
	private static final int SPEAKER_TYPE = 11;
	/**
	 * AudioParams index for the wired headset: a plug with a microphone gives 2, a plug without
	 * one gives 1, and an unplug gives 0.
	 */
	private static final int HEADSET_STATUS = 27;

	private Application app;
	private AudioManager am;
	private MelroRa sdk;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// granted to the host app by the SDK's manifest, which Robolectric does not read here
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
		am = app.getSystemService(AudioManager.class);
		// A mode other than NORMAL and IN_COMMUNICATION, so the tests can tell that release put it
		// back and that a held setMode has not yet run.
		am.setMode(AudioManager.MODE_RINGTONE); // the mode in force before the call
		Intent intent = new Intent(app, MelroRaService.class);
		// The service's binder is registered for the intent; without it Robolectric has no binder
		// to hand to bindService.
		MelroRaService service = Robolectric.buildService(MelroRaService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, MelroRaService.class), service.onBind(intent));
		sdk = new MelroRa(app);
	}

	@After
	public void tearDown() {
		sdk.release();
		// disableTestMode is a static call, so the test mode one test enables does not carry over
		// into the tests after it.
		AudioDeviceManager.disableTestMode();
		// CONFIG is process-wide and tests set audioUseModeInCall and startOrder on it; init puts
		// every value back to its default.
		SdkEnvironment.CONFIG.init();
	}

	private void start() {
		sdk.createSdk();
		// bindService connects on the main looper, so the idle that follows is what lets the
		// connection reach the SDK before startMedia.
		sdk.bindService(() -> { });
		shadowOf(Looper.getMainLooper()).idle();
		sdk.startMedia();
	}

	/** Runs what is due on the main thread and on the manager's worker looper. */
	private static void drain() {
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(DaemonLooper.getLooper()).idle();
	}

	/**
	 * Reads one AudioParams index; these tests use it for SPEAKER_TYPE and HEADSET_STATUS.
	 */
	private static int param(int index) {
		return AudioParams.inst().getParamsFromIndex(index);
	}

	@Test
	public void speakerFollowsSpeakerphone() {
		start();
		am.setSpeakerphoneOn(true);
		// With the speakerphone on, changeSpeakerType leads to speaker index 1 and output route 1,
		// but only once drain has run the posted work.
		sdk.changeSpeakerType();
		drain();
		assertEquals(1, param(SPEAKER_TYPE));
		assertEquals(1, AudioParams.inst().getAudioOutRoute());

		// Turning the speakerphone off brings both values back to 0, so the route follows the
		// speakerphone on each changeSpeakerType.
		am.setSpeakerphoneOn(false);
		sdk.changeSpeakerType();
		drain();
		assertEquals(0, param(SPEAKER_TYPE));
		assertEquals(0, AudioParams.inst().getAudioOutRoute());
	}

	private void plug(int state, int mic) {
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state)
				.putExtra("microphone", mic).putExtra("name", "h"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void headsetPlugSetsStatusAndRechecksRouteASecondLater() {
		start();
		// Work queued by start is finished first, so the plug is the only thing that changes the
		// route afterwards.
		drain();
		am.setWiredHeadsetOn(true);
		// A plug with state 1 and microphone 1 sets the headset index to 2 during the main-looper
		// idle inside plug.
		plug(1, 1);
		assertEquals(2, param(HEADSET_STATUS));
		shadowOf(DaemonLooper.getLooper()).idle();
		// Running the daemon work that is due now leaves the route at -1, because the route check
		// is posted one second ahead.
		assertEquals(-1, AudioParams.inst().getAudioOutRoute()); // not yet checked

		// Advancing the daemon looper by one second runs the delayed check, which finds the wired
		// headset on and sets route 3.
		shadowOf(DaemonLooper.getLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(3, AudioParams.inst().getAudioOutRoute());

		// A plug without a microphone gives 1, and a later unplug gives 0.
		plug(1, 0);
		assertEquals(1, param(HEADSET_STATUS));
		plug(0, 0);
		assertEquals(0, param(HEADSET_STATUS));
	}

	@Test
	public void connectedScoRoutesToBluetoothWhenSpeakerIsOff() {
		// A headset proxy with one connected device, and SCO available off call, are in place
		// before start().
		BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
		shadowOf(am).setIsBluetoothScoAvailableOffCall(true);
		start();

		app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
				.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
		drain();
		// After the SCO connected broadcast and a drain, the manager holds the connected state in
		// bluetoothScoState.
		assertEquals(AudioManager.SCO_AUDIO_STATE_CONNECTED, AudioDeviceManager.getInstance().bluetoothScoState);

		// With the speaker off and SCO connected, changeSpeakerType turns SCO on and sets route 2.
		sdk.changeSpeakerType();
		drain();
		assertTrue(am.isBluetoothScoOn());
		assertEquals(2, AudioParams.inst().getAudioOutRoute());

		// the speaker wins over Bluetooth and takes SCO off
		am.setSpeakerphoneOn(true);
		sdk.changeSpeakerType();
		drain();
		assertFalse(am.isBluetoothScoOn());
		assertEquals(1, AudioParams.inst().getAudioOutRoute());
	}

	@Test
	public void muteMeMutesTheMicrophone() {
		start();
		// muteMe acts on AudioManager's microphone mute directly, so no drain is needed before
		// each check.
		sdk.muteMe(true);
		assertTrue(am.isMicrophoneMute());
		sdk.muteMe(false);
		assertFalse(am.isMicrophoneMute());
	}

	@Test
	public void callModeFollowsServerAndReleaseRestoresIt() {
		start();
		// audioUseModeInCall is set after start and before setIsCaller; setIsCaller then sets
		// MODE_IN_COMMUNICATION and requests focus on the voice call stream without any idling.
		SdkEnvironment.CONFIG.audioUseModeInCall = 1;
		sdk.setIsCaller();
		// no start order: set at once
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
		assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(am).getLastAudioFocusRequest().streamType);
		drain();
		// The mode still holds after the posted work has run.
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());

		// release restores the mode that was in force before the call, MODE_RINGTONE from setUp,
		// and the manager instance is gone afterwards.
		sdk.release();
		assertEquals(AudioManager.MODE_RINGTONE, am.getMode());
		assertNull(AudioDeviceManager.getInstance());
	}

	@Test
	public void testModeStaysNormalOnMusic() {
		start();
		// In test mode the mode stays NORMAL and focus is requested on the music stream, even with
		// audioUseModeInCall set to 1.
		sdk.enableTestMode();
		SdkEnvironment.CONFIG.audioUseModeInCall = 1;
		sdk.setIsCaller();
		assertEquals(AudioManager.MODE_NORMAL, am.getMode());
		assertEquals(AudioManager.STREAM_MUSIC, shadowOf(am).getLastAudioFocusRequest().streamType);
	}

	@Test
	public void startOrderHoldsFirstSetModeUntilPlayerStarts() throws InterruptedException {
		start();
		SdkEnvironment.CONFIG.audioUseModeInCall = 1;
		SdkEnvironment.CONFIG.startOrder = 201; // the player, then the first setMode
		sdk.setIsCaller();
		assertEquals(0, AudioParams.getIntParamFromJava(1005, -1)); // the player need not wait
		// The 300 ms sleep and drain give a pending setMode every chance to run; MODE_RINGTONE
		// afterwards shows that the first setMode is held.
		Thread.sleep(300);
		drain();
		assertEquals(AudioManager.MODE_RINGTONE, am.getMode());

		// Setting 2002 to 1 returns 1 and lets the held setMode go; the change is polled for with
		// real 20 ms sleeps, at most 250 times or 5 s, instead of by idling a looper.
		assertEquals(1, AudioParams.setIntParamToJava(2002, 1));
		for (int i = 0; i < 250 && am.getMode() != AudioManager.MODE_IN_COMMUNICATION; ++i) {
			Thread.sleep(20);
		}
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
	}

	@Test
	public void startOrderHoldsLaterStagesUntilRecorderStarts() throws InterruptedException {
		start();
		SdkEnvironment.CONFIG.audioUseModeInCall = 1;
		SdkEnvironment.CONFIG.startOrder = 213; // the recorder, the first setMode, then the player
		sdk.setIsCaller();
		Thread.sleep(300);
		drain();
		// After the wait the mode is still RINGTONE, and 1005 reads 1.
		assertEquals(AudioManager.MODE_RINGTONE, am.getMode());
		assertEquals(1, AudioParams.getIntParamFromJava(1005, -1)); // the player waits

		// startRecord releases the held stages: the loop polls until 1005 reads 0, and by then the
		// mode must also be IN_COMMUNICATION.
		sdk.startRecord();
		for (int i = 0; i < 250 && AudioParams.getIntParamFromJava(1005, -1) != 0; ++i) {
			Thread.sleep(20);
		}
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
		assertEquals(0, AudioParams.getIntParamFromJava(1005, -1));
	}

	@Test
	public void nativePlayerCallsAnswerAndFailWithoutManager() {
		// Collects the status codes reported to the media-ready listener; the checks near the end
		// look for MEDIA_RECORDER_DEVICE_ERROR among them.
		List<Integer> status = new ArrayList<>();
		start();
		sdk.setMediaReadyListener(status::add);
		SdkEnvironment.CONFIG.audioUseModeInCall = 1;
		sdk.setIsCaller();
		drain();
		// With a call set up, 2001 returns the stream the player reports, here STREAM_VOICE_CALL.
		assertEquals(AudioManager.STREAM_VOICE_CALL, AudioParams.setIntParamToJava(2001, AudioManager.STREAM_VOICE_CALL));
		sdk.setKaraokeHost(true); // a karaoke host plays on music whatever the player reports
		// Once the karaoke host is set, the same call returns STREAM_MUSIC.
		assertEquals(AudioManager.STREAM_MUSIC, AudioParams.setIntParamToJava(2001, AudioManager.STREAM_VOICE_CALL));

		// prepare for play: the call mode comes back when something changed it
		assertEquals(0, AudioParams.setIntParamToJava(2003, 0));
		// 2003 returned 0 while the mode was unchanged; after the mode is set to NORMAL here, it
		// returns 1 and puts IN_COMMUNICATION back.
		am.setMode(AudioManager.MODE_NORMAL);
		assertEquals(1, AudioParams.setIntParamToJava(2003, 0));
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());

		// a mode that does not take reports the recorder error 10 s later
		am.setMode(AudioManager.MODE_NORMAL);
		// lockMode keeps the mode at NORMAL. The error is not there after 9 s of daemon time and
		// is there after a full 10 s.
		shadowOf(am).lockMode(true);
		assertEquals(0, AudioParams.setIntParamToJava(2003, 0));
		shadowOf(DaemonLooper.getLooper()).idleFor(Duration.ofSeconds(9));
		assertFalse(status.contains(MelroRa.MEDIA_RECORDER_DEVICE_ERROR));
		shadowOf(DaemonLooper.getLooper()).idleFor(Duration.ofSeconds(1));
		// The mode is unlocked again so that later setMode calls, such as the one release makes,
		// take effect.
		shadowOf(am).lockMode(false);
		assertTrue(status.contains(MelroRa.MEDIA_RECORDER_DEVICE_ERROR));

		sdk.release();
		// After release the manager is gone: 2001 and 2003 answer -1, while 2002 still answers 1
		// and 1005 reads 0.
		assertEquals(-1, AudioParams.setIntParamToJava(2001, 3));
		assertEquals(-1, AudioParams.setIntParamToJava(2003, 0));
		assertEquals(1, AudioParams.setIntParamToJava(2002, 1));
		assertEquals(0, AudioParams.getIntParamFromJava(1005, -1));
	}
}
