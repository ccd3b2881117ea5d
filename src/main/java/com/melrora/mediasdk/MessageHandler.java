/*
 * Runs on the messenger's HandlerThread and turns each command number into a call on the matching
 * listener held by the owning MediaMessenger. msg.obj carries the sender's argument array, and
 * each command fixes the positions and boxed types of its arguments. Each listener field is read
 * once into a local, so a shutdown clearing it between the null check and the call cannot cause a
 * NullPointerException.
 */
package com.melrora.mediasdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melrora.util.Logger;

final class MessageHandler extends Handler {

    final MediaMessenger owner;

    MessageHandler(MediaMessenger messenger, Looper looper) {
        super(looper);
        this.owner = messenger;
    }

    @Override
    public final void handleMessage(Message msg) {
        int msgCmd = msg.what;

        // Every command except 5 and unknown ones reads args, so senders must pass the expected
        // values. A missing or differently typed entry throws here, on the handler thread.
        Object[] args = (Object[]) msg.obj;

        MelroRa.OnMediaConnectionStatusListener connectionListener = null;
        MelroRa.OnSpeakerChangeListener speakerListener = null;
        MelroRa.LocalSpeakChangeListener localSpeakListener = null;
        MelroRa.LocalSpeakVolListener localVolListener = null;
        MelroRa.onRingtoneCompletionListener ringtoneListener = null;
        MelroRa.onKaraokePlayerStatusListener karaokeListener = null;
        MelroRa.StatEventListener statListener = null;
        MelroRa.VoiceDetectListener voiceListener = null;

        switch (msgCmd) {
        case 1: // 连接状态
            connectionListener = owner.connectionListener;
            // Command 1 carries one Integer status code, and MsRequestListener sends
            // MEDIA_REGET_MS_LIST this way.
            int code = (Integer) args[0];
            if (connectionListener != null) {
                connectionListener.onMediaConnectionStatusChange(code);
            }
            break;
        case 2: // 说话者变化
            speakerListener = owner.speakerListener;
            int[] speaker = (int[]) args[0];
            // The array and the count arrive exactly as sent, and nothing here checks the count
            // against the array length.
            int speakCount = (Integer) args[1];
            if (speakerListener != null) {
                speakerListener.onSpeakerChange(speaker, speakCount);
            }
            break;
        case 3: // 本地说话状态
            localSpeakListener = owner.localSpeakListener;
            int speaking = (Integer) args[0];

            if (localSpeakListener != null) {
                localSpeakListener.onLocalSpeakChange(speaking);
            }
            break;
        case 4: // 本地说话音量
            localVolListener = owner.localVolListener;
            int volume = (Integer) args[0];

            if (localVolListener != null) {
                localVolListener.onLocalSpeakVol(volume);
            }
            break;
        case 5: // 彩铃播放完成
            ringtoneListener = owner.ringtoneListener;
            if (ringtoneListener != null) {
                ringtoneListener.onCompletion();
            }
            break;
        case 6: // 卡拉OK开始
            karaokeListener = owner.karaokeListener;
            int startCode = (Integer) args[0];

            if (karaokeListener != null) {
                karaokeListener.onStart(startCode);
            }
            break;
        case 7: // 卡拉OK停止
            karaokeListener = owner.karaokeListener;
            int stopReason = (Integer) args[0];

            if (karaokeListener != null) {
                karaokeListener.onStop(stopReason);
            }
            break;
        case 8: // 状态事件
            StatEvent event = new StatEvent();
            // time records when this thread handles the event, not when it was sent.
            event.time = System.currentTimeMillis();
            event.type = (Integer) args[0];
            // args[1] must be a boxed Float, and any other Number type fails this cast.
            event.value = (Float) args[1];

            statListener = owner.statListener;
            if (statListener != null) {
                statListener.onStatEvent(event);
            }
            break;
        case 9: // 语音检测
            voiceListener = owner.voiceListener;
            int[] speakinguids = (int[]) args[0];
            int uidscount = (Integer) args[1];
            if (voiceListener != null) {
                voiceListener.onVoiceDetect(speakinguids, uidscount);
            }
            break;
        case 10: // 呼叫资费耗尽
            // The arguments are the caller id and then the callee id, and the log below labels
            // them uid and sid.
            int callerId = (Integer) args[0];
            int calleeId = (Integer) args[1];
            Logger.debug("MediaMessageHandler",
                    "MSG_OF_CALLER_FEE_USEOUT_LISTENER,uid:" + callerId + ",sid:" + calleeId);
            MelroRa.CallerFeeUseoutListener callerFeeListener = owner.callerFeeListener;
            if (callerFeeListener != null) {
                callerFeeListener.onCallerFeeUseout(callerId, calleeId);
            }
            break;
        default:
            // Unknown commands are logged and dropped.
            Logger.error("MediaMessageHandler", "unrecognized cmd=" + msgCmd);
            break;
        }

        // The base Handler.handleMessage does nothing, so this call adds no behavior.
        super.handleMessage(msg);
    }
}
