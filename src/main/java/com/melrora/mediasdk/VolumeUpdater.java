/*
 * Passes the current voice-call stream volume and its maximum to AudioParams, and does nothing
 * while the engine has no service to supply an AudioManager.
 */
package com.melrora.mediasdk;

import android.content.Context;
import android.media.AudioManager;

import com.melrora.audio.cap.AudioParams;

final class VolumeUpdater implements Runnable {

    final MediaEngine engine;

    VolumeUpdater(MediaEngine engine) {
        this.engine = engine;
    }

    @Override
    public final void run() {
        if (engine.service != null) {
            AudioManager aMgr = (AudioManager) engine.service.getSystemService(Context.AUDIO_SERVICE);

            int currVol = aMgr.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            AudioParams ap = AudioParams.inst();
            // When AudioParams.inst() returns null, the volume update is skipped.
            if (ap != null) {
                ap.changeSystemVol(currVol, aMgr.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
            }
        }
    }

}
