/*
 * Tests how the server's call values and the stored settings move from the engine proxy into
 * SdkEnvironment.CONFIG, ModelAudioProfiles, AudioParams and AgcConfig. create() builds and
 * records each MelroRa, so tearDown can release every one and reset the process-wide CONFIG. A
 * standalone MelroRaJniProxy delivers keys and values with setCallConfig. The tests then read them
 * back through the getters the audio code uses, including the engine's int queries.
 */
package com.melrora.mediasdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioManager;

import com.melrora.audio.ModelAudioProfiles;
import com.melrora.audio.VersionInfo;
import com.melrora.audio.cap.AudioParams;
import com.melrora.base.config.AgcConfig;
import com.melrora.util.SdkEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkConfigTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Every SDK create() made, so tearDown releases them all, including ones a test already
	 * released.
	 */
	private final List<MelroRa> created = new ArrayList<MelroRa>();
	/** The engine reports server values through the proxy; onCallConfig keeps no state of its own. */
	private final MelroRaJniProxy engine = new MelroRaJniProxy();

	private MelroRa create(Context context) {
		MelroRa sdk = new MelroRa(context);
		created.add(sdk);
		sdk.createSdk();
		return sdk;
	}

	@Before
	public void setUp() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
	}

	@After
	public void tearDown() {
		for (MelroRa sdk : created) {
			sdk.release();
		}
		SdkEnvironment.CONFIG.init();
	}

	@Test
	public void serverDelayIsStoredAtReleaseAndReadByTheNextSdk() throws Exception {
		MelroRa first = create(app);
		// The value 180 sent for key 5 is written to mjsdk_config in the files dir at release, and
		// a second release leaves the file's bytes unchanged.
		engine.setCallConfig(new int[] {5}, new int[] {180});
		first.disconnect();
		first.release();
		File stored = new File(app.getFilesDir(), "mjsdk_config");
		byte[] bytes = Files.readAllBytes(stored.toPath());
		first.release();
		assertArrayEquals(bytes, Files.readAllBytes(stored.toPath()));

		// The next SDK reads 180 back at createSdk; calling createSdk again keeps the same
		// AudioParams instance and the same value.
		MelroRa second = create(app);
		AudioParams params = AudioParams.inst();
		assertEquals(180, params.getParamsFromIndex(AudioParams.SYS_DELAY));
		second.createSdk();
		assertSame(params, AudioParams.inst());
		assertEquals(180, params.getParamsFromIndex(AudioParams.SYS_DELAY));
	}

	@Test
	public void groupCallTurnsPeerAliveCheckOffUntilTheNextSdk() {
		MelroRa sdk = create(app);
		// The peer alive check starts on, goes off once a group call starts media, and comes back
		// only with the next createSdk.
		assertTrue(AgcConfig.getInstance().isPeerAliveCheckEnabled());
		sdk.setIsGroupCall();
		sdk.startMedia();
		assertFalse(AgcConfig.getInstance().isPeerAliveCheckEnabled());
		sdk.stopMedia();
		sdk.release();
		create(app);
		assertTrue(AgcConfig.getInstance().isPeerAliveCheckEnabled());
	}

	@Test
	public void serverCallConfigReachesItsReaders() {
		// A wrapped context, so that this createSdk sees an AudioManager that reports output
		// properties.
		create(withOutputProperties(app));
		// 121: 44 kHz, min queue 6, max queue 90, 2 buffers; 122: 48 kHz, 4 and 12 blocks.
		engine.setCallConfig(new int[] {121, 122, 114, 6, 5, 101, 108, 108},
				new int[] {2900644, 120448, 1, 7, 150, 112, 20, 50});
		// Key 6 at 7 sets put; key 101 at 112 turns the remote channel off with id 0; key 108,
		// given 20 and then 50, leaves deval at 20.
		assertEquals(7, SdkEnvironment.CONFIG.put);
		assertTrue(SdkEnvironment.CONFIG.remoteChannelOff);
		assertEquals(0, SdkEnvironment.CONFIG.remoteChannelId);
		assertEquals(20, SdkEnvironment.CONFIG.deval);
		assertTrue(ModelAudioProfiles.hasCustomBufferSize());
		// getAudioConfigParams turns the key-121 settings into 44100 Hz, 66, 900 and 2 buffers;
		// key 114 at 1 turns the recorder reset on.
		assertArrayEquals(new int[] {44100, 66, 900, 2}, ModelAudioProfiles.getAudioConfigParams());
		assertTrue(ModelAudioProfiles.shouldResetRecorderOnTrackStart());

		AudioParams params = AudioParams.inst();
		// The value 150 sent for key 5 shows up as SYS_DELAY.
		assertEquals(150, params.getParamsFromIndex(AudioParams.SYS_DELAY));
		// loadOpenslParams brings the key-122 settings into AudioParams: 48000 Hz, then 2*4*480 =
		// 3840 and 2*12*480 = 11520.
		params.loadOpenslParams();
		assertTrue(params.isUsingOpenslPlay());
		assertEquals(48000, params.getParamsFromIndex(33));
		assertEquals(2 * 4 * 480, params.getParamsFromIndex(34));
		assertEquals(2 * 12 * 480, params.getParamsFromIndex(35));

		// A switched-off key 121 leaves the fallbacks; the recorder reset is per call.
		engine.setCallConfig(new int[] {121, 114}, new int[] {-1, 0});
		// With key 121 at -1, hasCustomBufferSize is false and the reader falls back to 16000, 44,
		// 880 and 1 buffer; key 114 at 0 turns the reset off.
		assertFalse(ModelAudioProfiles.hasCustomBufferSize());
		assertArrayEquals(new int[] {16000, 44, 880, 1}, ModelAudioProfiles.getAudioConfigParams());
		assertFalse(ModelAudioProfiles.shouldResetRecorderOnTrackStart());
	}

	@Test
	public void engineQueriesJitterTrafficShaperAndLowDelay() {
		create(app);
		AudioParams params = AudioParams.inst();
		// Intervals 20 and 30, a pause, then 25: the pause is no interval.
		params.updatePlayerWriteTime(100, true);
		params.updatePlayerWriteTime(120, true);
		params.updatePlayerWriteTime(150, true);
		params.updatePlayerWriteTime(160, false);
		params.updatePlayerWriteTime(1000, true);
		params.updatePlayerWriteTime(1025, true);
		// The first query of 1001 answers 10, and a second query straight after answers 0, so a
		// query uses up what was gathered.
		assertEquals(10, AudioParams.getIntParamFromJava(1001, -1));
		assertEquals(0, AudioParams.getIntParamFromJava(1001, -1));

		SdkEnvironment.CONFIG.configAudioFlags = 11;
		// configAudioFlags 11 makes query 1003 answer 1, while 101 makes it answer 0.
		assertEquals(1, AudioParams.getIntParamFromJava(1003, -1));
		SdkEnvironment.CONFIG.configAudioFlags = 101;
		assertEquals(0, AudioParams.getIntParamFromJava(1003, -1));

		// Key 113 at 40 is what query 1004 answers.
		engine.setCallConfig(new int[] {113}, new int[] {40});
		assertEquals(40, AudioParams.getIntParamFromJava(1004, -1));
	}

	@Test
	public void cpuUsageIsAPercentageOnceMediaStarts() {
		MelroRa sdk = create(app);
		sdk.startMedia();
		// A second proxy, wired to the running engine through setmjmediaInterface, must report CPU
		// usage between 0 and 100.
		MelroRaJniProxy proxy = new MelroRaJniProxy();
		proxy.setmjmediaInterface(sdk.mMediaInterface);
		int usage = proxy.getCPUUsage();
		assertTrue(usage >= 0 && usage <= 100);
		sdk.stopMedia();
	}

	@Test
	public void pauseAndResumeRightAfterLoadParams() {
		// createSdk ends with loadParams, which fills the list of changed indices
		create(app);
		AudioParams params = AudioParams.inst();
		// Index 45 reads 1 while the audio procedure is paused and 0 after it resumes.
		params.pauseAudioProcedure();
		assertEquals(1, params.getParamsFromIndex(45));
		params.resumeAudioProcedure();
		assertEquals(0, params.getParamsFromIndex(45));
	}

	@Test
	public void buildTypeIsKnownBeforeTheVersionIsRead() throws Exception {
		// as in a fresh process, where nothing has read the version yet
		for (String name : new String[] {"versionName", "buildType", "versionCode"}) {
			Field f = VersionInfo.class.getDeclaredField(name);
			f.setAccessible(true);
			// versionCode is set back to -1 and the two strings to null, so getBuildType runs with
			// no version read and must still answer dev-build.
			f.set(null, name.equals("versionCode") ? (Object) (-1) : null);
		}
		assertEquals("dev-build", VersionInfo.getBuildType());
	}

	/** Robolectric's AudioManager reports no output properties, which a device always has. */
	private static Context withOutputProperties(Context base) {
		final AudioManager audio = new AudioManager(base) {
			@Override
			public String getProperty(String key) {
				// Reports 48000 for the output sample rate and 240 for any other key.
				return AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE.equals(key) ? "48000" : "240";
			}
		};
		return new ContextWrapper(base) {
			@Override
			public Object getSystemService(String name) {
				return Context.AUDIO_SERVICE.equals(name) ? audio : super.getSystemService(name);
			}
		};
	}
}
