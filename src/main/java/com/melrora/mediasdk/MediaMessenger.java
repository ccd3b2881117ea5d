/*
 * Carries callbacks from the media engine to app listeners across threads. sendMessage wraps a
 * command number and its arguments in a Message and posts it through a Messenger. A MessageHandler
 * on a private HandlerThread receives it, reads the listener fields below and calls the matching
 * listener. Listeners are set from other threads and read on the handler thread, which is why they
 * are volatile. After shutdown, no further messages are accepted and every listener is cleared.
 */
package com.melrora.mediasdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.melrora.util.Logger;

/**
 * mjmedia回调上来的类函数调用转发器
 *
 */
public final class MediaMessenger {

    /**
     * 消息转发器
     */
    private Messenger messenger = null;

    /**
     * 消息处理线程
     */
    private HandlerThread thread = null;

    /**
     * 消息处理handler对象
     */
    private Handler handler = null;

    /**
     * 是否已关闭转发器
     */
    private volatile boolean shutDown = false;

    /**
     * mjmedia连接状态监听器
     */
    volatile MelroRa.OnMediaConnectionStatusListener connectionListener = null;

    /** 说话者变化的监听器 */
    volatile MelroRa.OnSpeakerChangeListener speakerListener = null;

    /** 本地说话状态变更监听器 */
    volatile MelroRa.LocalSpeakChangeListener localSpeakListener = null;

    /** 本地说话音量实时监听器 */
    volatile MelroRa.LocalSpeakVolListener localVolListener = null;

    /** 彩铃播放完成监听器 */
    volatile MelroRa.onRingtoneCompletionListener ringtoneListener = null;

    /** 卡拉OK播放状态变化侦听器 */
    volatile MelroRa.onKaraokePlayerStatusListener karaokeListener = null;

    /** mjmedia状态事件响应器 */
    volatile MelroRa.StatEventListener statListener = null;

    /** mjmedia语音检测事件响应器 */
    volatile MelroRa.VoiceDetectListener voiceListener = null;

    /** mjmedia呼叫通话资费已耗尽事件响应器 */
    volatile MelroRa.CallerFeeUseoutListener callerFeeListener = null;

    MediaMessenger() {
        shutDown = false;
        thread = new HandlerThread("YYMedia Handler Thread");
        // The thread is started before its looper is requested, because getLooper only yields a
        // looper for a started thread.
        thread.start();
        handler = new MessageHandler(this, thread.getLooper());
        // The Messenger wraps the handler, so send queues the message for handleMessage on that
        // thread.
        messenger = new Messenger(handler);
    }

    /**
     * 发送消息给mjmedia模块，这里的args是变长参数
     *
     * @param cmd
     * @param args
     */
    public final boolean sendMessage(int cmd, Object... args) {
        if (shutDown) {
            Logger.error("MediaMessageHandler", "already shuted down");
            return false;
        }

        Message msg = Message.obtain();
        msg.what = cmd;
        // The varargs array itself becomes msg.obj. MessageHandler casts it back to Object[] and
        // reads fixed positions for each command.
        msg.obj = args;

        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Logger.error("MediaMessageHandler", String.format("send event failed, cmd=%d, args=%s", cmd,
                    args));
            e.printStackTrace();
        }

        // Returns true unless the messenger is shut down, and a failed send is only logged.
        return true;
    }

    /**
     * 关闭消息转发器
     */
    public final void shutdown() {
        // Repeated calls return immediately.
        if (shutDown) {
            return;
        }
        shutDown = true;

        // quit drops messages still queued, and a completed join means the handler thread has
        // ended, so no listener runs after the fields below are cleared.
        thread.quit();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        connectionListener = null;
        speakerListener = null;
        localSpeakListener = null;
        localVolListener = null;
        ringtoneListener = null;
        karaokeListener = null;
        statListener = null;
        voiceListener = null;
        callerFeeListener = null;
    }

    /**
     * 设置说话者变化的监听器
     *
     * @param listener
     */
    final void setSpeakerChangeListener(MelroRa.OnSpeakerChangeListener listener) {
        this.speakerListener = listener;
    }

    /**
     * 设置本地说话状态监听器
     *
     * @param listener
     */
    final void setLocalSpeakChangeListener(MelroRa.LocalSpeakChangeListener listener) {
        this.localSpeakListener = listener;
    }

    /**
     * 设置唱歌播放状态监听器
     *
     * @param listener
     */
    final void setKaraokeListener(MelroRa.onKaraokePlayerStatusListener listener) {
        this.karaokeListener = listener;
    }

    /**
     * to string 中拼接uids
     *
     * @param speaker
     * @param speakCount
     * @return
     */
    static String joinUids(int[] speaker, int speakCount) {
        String remoteSpeaker = "";

        // The loop uses the smaller of the array length and speakCount, so a larger count never
        // reads past the array. Each uid is written unsigned with a trailing comma: {5, -1} with a
        // count of 3 gives "5,4294967295,", and an empty array gives "".
        int size = speaker.length > speakCount ? speakCount : speaker.length;
        for (int i = 0; i < size; i++) {
            remoteSpeaker += ((long) speaker[i] & 0xffffffffL) + ",";
        }

        return remoteSpeaker;
    }

}
