package com.melrora.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.melrora.mediasdk.JJMediaCallback;
import com.melrora.mediasdk.JJMediaSDK;
import com.melrora.mediasdk.MelroRa;
import com.melrora.mediasdk.MelroRaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One whole call as an app makes it, printing every callback it receives. Run it with
 * mvn -q test -Dtest=CallExample; the native engine is the stand-in from stubs/native.
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {

	@Test
	public void call() throws Exception {
		// The host's part: the application with the manifest's permissions granted, and
		// MelroRaService's binder for bindService to deliver.
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric does not grant the manifest's permissions by itself.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET, Manifest.permission.BLUETOOTH);
		Intent intent = new Intent(app, MelroRaService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, MelroRaService.class),
				Robolectric.buildService(MelroRaService.class).create().get().onBind(intent));

		// The app's part.
		final CountDownLatch karaokeEvents = new CountDownLatch(2);
		MelroRa media = new MelroRa(app);
		media.createSdk();
		JJMediaSDK.setCallback(media, new JJMediaCallback() {
			@Override
			public void OnSpeakerStatus(int uid, int roomId, boolean speaking) {
				System.out.println("callback: OnSpeakerStatus uid=" + uid + " room=" + roomId + " speaking=" + speaking);
			}

			@Override
			public void OnMediaMsgCode(int code) {
				System.out.println("callback: OnMediaMsgCode " + code);
			}
		}, 1001, 77);
		JJMediaSDK.setPlayFileCallback(new MelroRa.onKaraokePlayerStatusListener() {
			@Override
			public void onStart(int code) {
				System.out.println("callback: karaoke onStart " + code);
				karaokeEvents.countDown();
			}

			@Override
			public void onStop(int reason) {
				System.out.println("callback: karaoke onStop " + reason);
				karaokeEvents.countDown();
			}
		});
		media.bindService(() -> System.out.println("callback: onMediaServiceBound"));
		// bindService connects on the main looper.
		shadowOf(Looper.getMainLooper()).idle();

		// The caller role is set before startMedia, because the audio mode and focus are decided
		// from it.
		media.setIsCaller();
		media.prepare(1001, 7, 77, "alice".getBytes(), "token".getBytes(), 0);
		media.startMedia();
		app.getSystemService(AudioManager.class).setSpeakerphoneOn(true);
		media.changeSpeakerType();

		File song = new File(app.getFilesDir(), "song.pcm");
		try (FileOutputStream out = new FileOutputStream(song)) {
			// Any readable file will do; the contents are never checked.
			out.write(new byte[3200]);
		}
		media.startKaraoke(song.getPath());
		media.stopKaraoke();
		// Karaoke events come on the SDK's own thread; release drops what is still queued.
		assertTrue(karaokeEvents.await(5, TimeUnit.SECONDS));

		media.muteMe(true);
		// The call is torn down in this order. release comes last and unbinds the service.
		media.stopMedia();
		media.disconnect();
		media.release();
	}
}
