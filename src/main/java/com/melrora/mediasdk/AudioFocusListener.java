/*
 * Satisfies the audio focus listener interface while taking no action on any focus change.
 */
package com.melrora.mediasdk;

import android.media.AudioManager.OnAudioFocusChangeListener;

final class AudioFocusListener implements OnAudioFocusChangeListener {

		@Override
		public final void onAudioFocusChange(int focusChange) {
			// focus changes are ignored
		}
}
