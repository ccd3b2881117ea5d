package com.melrora.mediasdk;

/**
 * Relays native speaker-change callbacks to JJMediaCallback, tracking the previous round's
 * speakers in JJMediaSDK.speakerUsers so that stopped speakers get a false status.
 */
final class SpeakerChangeRelay implements MelroRa.OnSpeakerChangeListener {
	final JJMediaCallback callback;

	SpeakerChangeRelay(JJMediaCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void onSpeakerChange(int[] speaker, int speakCount) {
		// 通知当前说话者，并从上一轮说话者列表中移除
		for (int i = 0; i < speakCount; i++) {
			boolean isTop = true;
			callback.OnSpeakerStatus(speaker[i], JJMediaSDK.sendRoomId, isTop);
			// Clears this speaker from the previous round so the second loop does not report it as
			// stopped.
			for (int j = 0; j < 10; j++) {
				if (JJMediaSDK.speakerUsers[j] == speaker[i]) {
					JJMediaSDK.speakerUsers[j] = 0;
					break;
				}
			}
		}
		// 上一轮剩余的说话者已停止说话
		for (int k = 0; k < 10; k++) {
			// Zero marks an empty slot, so entries left above zero are speakers from the last
			// round who are absent from this one.
			if (JJMediaSDK.speakerUsers[k] > 0) {
				boolean isTop = false;
				callback.OnSpeakerStatus(JJMediaSDK.speakerUsers[k],
						JJMediaSDK.sendRoomId, isTop);
			}
			JJMediaSDK.speakerUsers[k] = 0;
		}
		// Assumes speakCount is at most 10; a larger count overflows the ten-slot array.
		for (int l = 0; l < speakCount; l++) {
			JJMediaSDK.speakerUsers[l] = speaker[l];
		}
	}

}
