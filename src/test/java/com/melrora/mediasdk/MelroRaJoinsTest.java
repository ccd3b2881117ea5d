/*
 * Robolectric tests for how MelroRa connects its parts: the bound service, the engine's JNI proxy,
 * the JJMediaSDK callbacks, the connectivity receiver and the messengers. The bound listener and
 * the callback write into one list, so a test can compare the full order of what arrived.
 * Callbacks pass through the main, daemon and handler-thread loopers, which run only when idled,
 * so idle() runs them in turn before each assertion. engineProxy reaches the engine's private
 * jniProxy by reflection so a test can act as the native side. setUp clears JJMediaSDK's static
 * state because it outlives each test.
 */
package com.melrora.mediasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.melrora.audio.cap.AudioParams;
import com.melrora.video.VideoMessenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MelroRaJoinsTest {
	/**
	 * AudioParams index for the speaker state; it reads -1 when the engine never received the
	 * service.
	 */
	private static final int SPEAKER_TYPE = 11;

	private Application app;
	private AudioManager am;
	private MelroRa media;
	/**
	 * The list allows safe concurrent use, because callbacks may add to it from looper threads
	 * while the test reads it.
	 */
	private final List<Object> events = new CopyOnWriteArrayList<>();
	/**
	 * Speaking changes are stored as uid@room:speaking strings and status codes as Integers, so
	 * both kinds land in the one events list.
	 */
	private final JJMediaCallback cb = new JJMediaCallback() {
		@Override
		public void OnSpeakerStatus(int uid, int roomId, boolean speaking) {
			events.add(uid + "@" + roomId + ":" + speaking);
		}

		@Override
		public void OnMediaMsgCode(int code) {
			events.add(code);
		}
	};

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// the host grants what the manifest asks; AudioDeviceManager opens the headset profile
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
		am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		media = new MelroRa(app);
		// JJMediaSDK's statics outlive a test
		Arrays.fill(JJMediaSDK.speakerUsers, 0);
		JJMediaSDK.setPlayFileCallback(null);
	}

	@After
	public void tearDown() {
		media.release();
	}

	/** Registers the service's binder as the host would, binds, and lets the connection arrive. */
	private void bind() {
		Intent intent = new Intent(app, MelroRaService.class);
		IBinder binder = Robolectric.buildService(MelroRaService.class).create().get().onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, MelroRaService.class), binder);
		// The listener adds "bound", so tests see where the binding falls in the order of events.
		media.bindService(() -> events.add("bound"));
		idle();
	}

	/** Runs what is queued on the main, daemon and messenger loopers, in the order events travel. */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		// Loopers are found by thread name, and only threads that are still alive are idled, since
		// an SDK's threads may already have ended.
		for (String name : new String[] { "daemon", "YYMedia Handler Thread" }) {
			for (Looper l : ShadowLooper.getAllLoopers()) {
				if (l.getThread().getName().equals(name) && l.getThread().isAlive()) {
					shadowOf(l).idle();
				}
			}
		}
	}

	private MelroRaJniProxy engineProxy() throws Exception {
		// mMediaInterface holds the MediaEngine that createSdk made; jniProxy is private on that
		// class, so it is read by reflection.
		Field f = MediaEngine.class.getDeclaredField("jniProxy");
		f.setAccessible(true);
		return (MelroRaJniProxy) f.get(media.mMediaInterface);
	}

	@Test
	public void bindAfterCreateSdkHandsServiceToEngineAndReleaseUnbinds() {
		media.createSdk();
		bind();
		assertEquals(Arrays.asList("bound"), events);
		am.setSpeakerphoneOn(true);
		// Because createSdk came before bind, the service reaches the engine, and
		// changeSpeakerType sets the speaker index to 1 at once.
		media.changeSpeakerType();
		assertEquals(1, AudioParams.inst().getParamsFromIndex(SPEAKER_TYPE));

		media.release();
		// release unbinds exactly one service connection.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void bindBeforeCreateSdkTellsListenerButNotEngine() {
		bind();
		// Binding before createSdk still notifies the listener, but the engine made afterwards
		// never gets the service, so the speaker index stays -1.
		assertEquals(Arrays.asList("bound"), events);
		media.createSdk();
		am.setSpeakerphoneOn(true);
		media.changeSpeakerType();
		assertEquals(-1, AudioParams.inst().getParamsFromIndex(SPEAKER_TYPE));
	}

	@Test
	public void jjCallbackGetsConnectedSpeakingAndPlayFileStatus() throws Exception {
		List<String> played = new CopyOnWriteArrayList<>();
		media.createSdk();
		JJMediaSDK.setCallback(media, cb, 11, 22);
		JJMediaSDK.setPlayFileCallback(new MelroRa.onKaraokePlayerStatusListener() {
			@Override
			public void onStart(int code) {
				played.add("start" + code);
			}

			@Override
			public void onStop(int reason) {
				played.add("stop" + reason);
			}
		});
		media.startMedia();
		// startMedia on its own produces 901 through the callback.
		assertEquals(Arrays.asList(901), events);

		events.clear();
		MelroRaJniProxy proxy = engineProxy();
		// A local speak value of 1 and then 0 becomes true and then false, reported for the uid
		// and room given to setCallback, 11 and 22.
		proxy.onLocalSpeakChange(1);
		proxy.onLocalSpeakChange(0);
		idle();
		assertEquals(Arrays.asList("11@22:true", "11@22:false"), events);

		events.clear();
		// The first list, 5 and 6, reports both as true. The next list, 6 and 7, reports 6 and 7
		// as true and 5, now missing, as false; 6 is reported a second time because it appears in
		// both lists.
		proxy.onSpeakerChange(new int[] { 5, 6 }, 2);
		proxy.onSpeakerChange(new int[] { 6, 7 }, 2);
		idle();
		assertEquals(Arrays.asList("5@22:true", "6@22:true", "6@22:true", "7@22:true", "5@22:false"), events);

		File song = File.createTempFile("song", ".pcm");
		// With an empty temp file, the play-file callback receives start code 0 and stop reason 1.
		media.startKaraoke(song.getPath());
		media.stopKaraoke();
		idle();
		assertEquals(Arrays.asList("start0", "stop1"), played);
	}

	@Test
	public void engineMessageTypesReachListenerAsStatusCodes() throws Exception {
		media.createSdk();
		JJMediaSDK.setCallback(media, cb, 1, 2);
		MelroRaJniProxy proxy = engineProxy();
		// Types 0, 3, 9 and 15 arrive as 901, 904, 912 and 913, while 77 passes through unchanged.
		for (int type : new int[] { 0, 3, 9, 15, 77 }) {
			proxy.onMsgCallBack(type);
		}
		assertEquals(Arrays.asList(901, 904, 912, 913, 77), events);
	}

	@Test
	public void connectivityChangeReRequestsMediaServerAtMostOnceIn3s() {
		media.createSdk();
		bind();
		JJMediaSDK.setCallback(media, cb, 1, 2);
		media.startMedia();
		// A connected Wi-Fi network, so that the receiver reports connected on each broadcast.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		List<Object> expected = Arrays.asList("bound", 901);
		// the first change after start is skipped, the next asks 3 s later, the third falls
		// within 3 s of that request
		for (int round = 0; round < 3; round++) {
			app.sendBroadcast(change);
			idle();
			// Moving the clock on by 3 s and idling again runs any request delayed by 3 s; the
			// first round adds nothing.
			ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
			idle();
			assertEquals(expected, events);
			// From round two on, the list must end with exactly one 920, so the third broadcast
			// adds no second request.
			expected = Arrays.asList("bound", 901, 920);
		}
		// a request still waiting when media stops is dropped
		app.sendBroadcast(change);
		idle();
		// stopMedia runs before the 3 s have passed, so the waiting request never adds a 920.
		media.stopMedia();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
		idle();
		assertEquals(expected, events);
	}

	@Test
	public void startMediaPutsCallVolumeIntoAudioParams() {
		media.createSdk();
		bind();
		// The voice call volume, set to 4, is read at startMedia and appears in AudioParams once
		// the loopers have idled.
		am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 4, 0);
		media.startMedia();
		idle();
		assertEquals(4, AudioParams.inst().getSystemVol());

		File dir = app.getFilesDir();
		// setRecordPath accepts an existing directory and refuses one that does not exist.
		assertTrue(media.setRecordPath(dir.getPath(), "rec"));
		assertFalse(media.setRecordPath(new File(dir, "missing").getPath(), "rec"));
	}

	@Test
	public void callsBeforeCreateSdkReachNothing() {
		// Before createSdk, mMediaInterface is null, startMedia has no visible effect and
		// setRecordPath returns false.
		media.startMedia();
		JJMediaSDK.setCallback(media, cb, 1, 2);
		assertFalse(media.setRecordPath(app.getFilesDir().getPath(), "rec"));
		assertNull(media.mMediaInterface);

		// listeners offered before createSdk are dropped
		media.createSdk();
		media.startMedia();
		// No 901 arrives, because the callback set before createSdk was not kept.
		assertEquals(Arrays.asList(), events);
	}

	@Test
	public void videoMessengerDeliversSimpleCmd() {
		List<Integer> got = new ArrayList<>();
		VideoMessenger video = new VideoMessenger();
		video.setMessenger(new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.add(msg.what);
			}
		}));
		// sendSimpleCmd delivers message 12000 to the messenger's handler on the main looper.
		video.sendSimpleCmd();
		idle();
		assertEquals(Arrays.asList(12000), got);
	}

	@Test
	public void messengerRefusesAfterShutdown() {
		MediaMessenger messenger = new MediaMessenger();
		// sendMessage returns true while the messenger is running and false after shutdown.
		assertTrue(messenger.sendMessage(5));
		messenger.shutdown();
		assertFalse(messenger.sendMessage(5));
	}
}
