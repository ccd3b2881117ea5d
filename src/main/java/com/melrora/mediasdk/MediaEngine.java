/*
 * Wraps the native voice engine behind MelroRaJniProxy and coordinates the Java helpers around it.
 * init creates the proxy and the native instance, and setService attaches the Android service and
 * builds a NetworkChangeHandler. prepare fills a Frame and hands it to native code. start launches
 * network watching, CPU monitoring and a volume sync on the DaemonLooper handler before it starts
 * the native engine, and stop undoes that. Most other methods forward one setting to the proxy, so
 * they need init to have run and release not to have followed. Callbacks toward the app leave
 * through MediaMessenger.sendCommand.
 */
package com.melrora.mediasdk;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import com.melrora.audio.NetworkChangeHandler;
import com.melrora.audio.cap.AudioParams;
import com.melrora.audio.cap.AudioProcessConfig;
import com.melrora.audio.stats.CpuUsageMonitor;
import com.melrora.audio.net.IRequestMSListener;
import com.melrora.base.config.AgcConfig;
import com.melrora.frame.Frame;
import com.melrora.util.Logger;
import com.melrora.util.SdkEnvironment;
import com.melrora.video.shared.DaemonLooper;

public final class MediaEngine {
    /**
     * mjmedia服务对象
     */
    MelroRaService service = null;

    /**
     * 任务处理handler
     */
    private Handler handler = null;
    
    /**
     * mjmedia帧描述信息
     */
    private Frame config = null;

    /**
     * JNI外观模式JNI方法入口
     */
    private MelroRaJniProxy jniProxy = null;

    /**
     * 网络状态处理管理器
     */
    private NetworkChangeHandler networkChangeHandler = null;

    /**
     * CPU心跳监控处理器
     */
    private CpuUsageMonitor heartbeat = null;

    /**
     * 回调消息转发器
     */
    MediaMessenger messenger = null;
    /**
     * 初始化语音引擎
     * 
     * @param msger
     */
    public MediaEngine(MediaMessenger msger) {
        // The messenger must not be null, because sendCommand and setConnectionListener
        // dereference it.
        this.messenger = msger;
        // The handler runs on DaemonLooper's looper, so the CPU monitor and volume task posted in
        // start run there and not on the caller's thread.
        this.handler = new Handler(DaemonLooper.getLooper());
    }


    /**
     * 创建JNI实例并回调SDK机器指纹信息
     */
    public final void init() {
        // This must run before any method that uses jniProxy, because until then the field is null
        // and those calls throw NullPointerException.
        jniProxy = new MelroRaJniProxy();
        // The proxy keeps a reference to this engine, and release clears it again.
        jniProxy.setmjmediaInterface(this);
        // JNI创建SDK实例
        jniProxy.melrora_createSdkIns();
        // 回调SDK机器指纹信息
        jniProxy.melrora_set_machine_info(android.os.Build.MODEL.getBytes(),
                android.os.Build.DEVICE.getBytes());
        // 初始化audio参数
        AudioParams.inst().loadParams();
    }

    /**
     * 设置mjmedia服务对象
     * 
     * @param service
     */
    public final void setService(MelroRaService service) {
        this.service = service;
        // Each call replaces the NetworkChangeHandler with a new one bound to the given service,
        // and start and stop act on whichever one is current.
        networkChangeHandler = new NetworkChangeHandler(this.service);
        // msRequestListener was built by its field initializer during construction, so it is
        // already set here.
        networkChangeHandler.setRequestMSListener(msRequestListener);
        // If this is called before init, the service never reaches the proxy, because init does
        // not forward it later.
        if (jniProxy != null) {
            jniProxy.setmjmediaService(service);
        }
    }

    /**
     * 关闭JNI实例
     */
    public final void release() {
        // The native instance is released first, and then the proxy's references to the service
        // and this engine are cleared. After this, every proxy-backed method throws until init
        // runs again.
        jniProxy.melrora_releaseSdkIns();
        jniProxy.setmjmediaService(null);
        jniProxy.setmjmediaInterface(null);
        jniProxy = null;
    }

    /**
     * 通过回调消息转发器发送命令
     * 
     * @param what
     * @param args
     * @return
     */
    public final boolean sendCommand(int what, Object... args) {
        // Returns false once the messenger has been shut down, and in that case the command is not
        // delivered.
        return messenger.sendMessage(what, args);
    }

    /** mjmedia发送请求获取新的ms服务器地址的回调监听器 */
    private IRequestMSListener msRequestListener = new MsRequestListener(this);

    // /////////////////////////////////////////////////////////////////

    /**
     * 监听mjmedia的连接状态变化
     * 
     * @param listener
     */
    public final void setConnectionListener(MelroRa.OnMediaConnectionStatusListener listener) {
        // The same listener is registered with the proxy and stored on the messenger. Statuses
        // that reach it through MessageHandler arrive on the messenger's thread.
        jniProxy.setMediaReadyListener(listener);
        // MsRequestListener's 920 comes through the messenger as command 1.
        messenger.connectionListener = listener;
    }

    /**
     * JNI入口：设置VAD阀值
     */
    public final void setVadConfig() {
        jniProxy.melrora_set_vad_config(200, 200);
    }

    /**
     * 设置需要报告的LOCALVAD信息
     */
    public final void setLocalVadConfig() {
        jniProxy.melrora_set_local_vad_config(200, 200);
    }

    /**
     * 切换扬声器
     */
    public final void switchSpeaker() {
        // Without a service there is no AudioManager to query, so nothing changes.
        if (service == null) {
            return;
        }

        AudioManager aMgr = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // This reads the current speakerphone state rather than toggling it. With the speakerphone
        // on, isOn is 1, AudioParams gets changeSpeakerType(1), and native code gets true.
        int isOn = (aMgr.isSpeakerphoneOn() ? 1 : 0);
        AudioParams ap = AudioParams.inst();
        // AECM is enabled only when AudioParams.inst() returns an instance, but the native switch
        // below happens either way.
        if (ap != null) {
            ap.changeSpeakerType(isOn);
            AudioProcessConfig.enableAecm(true);
        }
        jniProxy.melrora_switch_to_speaker(isOn == 1);
    }


    /**
     * jni入口：设置编码器类型
     * 
     * @param encoderType
     */
    public final void setEncoderType(int encoderType) {
        jniProxy.melrora_set_new_encoder_type(encoderType);
    }

    /**
     * JNI入口：设置支持播放左右声道方向音频
     */
    public final void enableStereoPlayer() {
        jniProxy.melrora_set_use_stereo_player(true);
    }

    /** 发送保持TCP通道的存活包的ping间隔时间 */
    private int pingInterval = 0;
    /** 接收保持TCP通道的存活包的ping超时时间 */
    private int pingTimeout = 0;

    /**
     * 设置tcp线路保活参数
     */
    public final void setKeepAlive() {
        pingInterval = 30 * 4;
        pingTimeout = 1000 * 3;
    }


    /**
     * jni入口：启用在群聊模式
     */
    public final void enableGroupCall() {
        AgcConfig.getInstance().applyGroupCallConfig();
        jniProxy.melrora_set_is_group_call(true);
    }

    /**
     * jni入口：禁用语音数据压缩头
     */
    public final void disableCompactVoiceHeader() {
        jniProxy.melrora_enable_compact_voice_header(false);
    }

    /**
     * mjmedia设置主动呼叫对方模式
     */
    public final void setCaller() {
        jniProxy.melrora_set_is_caller(true); // 设置主动呼叫模式
    }

    /**
     * JNI入口：设置是否mute自身（mute自身，则对方不能听到自身声音）
     * 
     * @param mute
     *            true为设置mute，false则相反
     */
    public final void setMute(boolean mute) {
        jniProxy.melrora_mute_me(mute);
    }

    /**
     * JNI入口：设置是否mute对方（mute对方，则自身不能听到对方声音）
     * 
     * @param mute
     *            true为设置mute，false则相反
     */
    public final void setPlayerMute(boolean mute) {
        jniProxy.melrora_mute_player(mute);
    }

    /**
     * 系统音量更新任务
     */
    private Runnable volumeUpdater = new VolumeUpdater(this);
    /**
     * 语音引擎状态标志
     */
    private boolean ready = false;

    /**
     * 禁用双份语音数据上传
     */
    public final void disableDoubleVoice() {
        jniProxy.melrora_enable_send_double_voice(false);
    }

    /**
     * 禁用应用层重传语音数据
     */
    public final void disableAppRs() {
        jniProxy.melrora_enable_app_rs(false);
    }

    /**
     * 禁用新版本重传机制
     */
    public final void disableNewRs() {
        jniProxy.melrora_enable_new_rs(false);
    }

    /**
     * 语音环回测试
     * 
     * @param enable
     */
    public final void enableAudioLoop(boolean enable) {
        jniProxy.melrora_enable_audio_loop(enable);
    }

    /**
     * 设置本端最大支持10路语音解码
     */
    public final void setMaxPlayerCount() {
        jniProxy.melrora_set_max_player_count(10);
    }

    /**
     * 准备语音引擎
     * 
     * @param index
     * @param size
     * @param capacity
     * @param payload
     * @param appID
     *            应用ID
     * @param channelId
     * @param flags
     */
    public final void prepare(int index, int size, int capacity, byte[] payload, byte[] appID,
            int channelId, byte flags) {
        // Every call replaces the previous Frame with a new one.
        config = new Frame();

        config.index = index;
        config.size = size;
        config.capacity = capacity;
        config.payload = payload;
        // appID is stored as the frame header and is also passed separately to melrora_prepare.
        config.header = appID;
        config.channels = channelId;
        // sampleCount is always sent as 0, whatever the caller passes.
        config.sampleCount = 0;
        config.flags = flags;

        // Fixed placeholder ids and sessions are always passed to melrora_prepare, whatever the
        // caller sends.
        int machineIDs[] = {
            1234
        };
        short machineSessions[][] = {
            {
                1562
            }
        };
        short serverSessions[][] = {
            {
                (short) 1234
            }
        };
        System.out.println("================appId:" + appID);
        jniProxy.melrora_prepare(config.index, config.size, config.capacity, config.payload,
                appID, config.channels, config.sampleCount, config.flags, machineIDs,
                machineSessions, serverSessions);
        Logger.error("yy-media", "[yyservice]reset media server addr:");
    }

    /**
     * 启动语音引擎系统
     */
    public final void start() {
        // This is skipped when setService has not run, because the handler is created there.
        if (networkChangeHandler != null) {
            networkChangeHandler.start();
        }

        // 启动CPU心跳监控任务，2.5秒后执行
        heartbeat = new CpuUsageMonitor(handler);
        handler.postDelayed(heartbeat, 2500);
        // Hands the voice-call volume to AudioParams as media starts.
        handler.post(volumeUpdater);

        // 设置是否支持立体声播放
        jniProxy.melrora_set_use_stereo_player(SdkEnvironment.CONFIG.useStereoPlayer);
        // 设置保活机制
        jniProxy.melrora_enable_peer_alive_check(AgcConfig.getInstance().isPeerAliveCheckEnabled(),
                AgcConfig.getInstance().getPeerAliveCheckTimeout());

        // 启动JNI语音引擎
        jniProxy.melrora_start();
    }

    /**
     * 停止语音引擎
     */
    public final void stop() {
        // Network watching and the CPU monitor are stopped before the native engine, the reverse
        // of start.
        if (networkChangeHandler != null) {
            networkChangeHandler.stop();
        }

        // heartbeat stays null until start has run.
        if (heartbeat != null) {
            heartbeat.stop();
        }

        jniProxy.melrora_stop();
    }

    /**
     * 保存录音参数
     */
    public final void saveAudioParams() {
        AudioParams.inst().storeAudioParams();
        // This clears the ready flag after the current audio parameters are stored.
        ready = false;
    }

    /**
     * jni入口：设置录音文件路径
     * 
     * @param path
     * @param name
     */
    public final boolean setRecordPath(String path, String name) {
        // Returns the native result unchanged.
        return jniProxy.melrora_set_record_path(path, name);
    }

    /**
     * jni入口：启动语音采集线程
     */
    public final void startCapture() {
        jniProxy.melrora_start_capture();
    }

    /**
     * jni入口：停止语音采集线程
     */
    public final void stopCapture() {
        jniProxy.melrora_stop_capture();
    }

    /**
     * jni入口：启动语音发送
     * 
     * @param flags
     */
    public final void startSend(int flags) {
        jniProxy.melrora_start_send(flags);
    }

    /**
     * jni入口：停止语音发送
     * 
     * @param flags
     */
    public final void stopSend(int flags) {
        jniProxy.melrora_stop_send(flags);
    }

    /**
     * jni入口：启动语音接收
     */
    public final void startRecv() {
        jniProxy.melrora_start_recv();
    }

    /**
     * jni入口：停止语音接收
     */
    public final void stopRecv() {
        jniProxy.melrora_stop_recv();
    }

    /**
     * jni入口：播放背景音乐
     * 
     * @param path
     *            文件路径
     */
    public final void startKaraoke(String path) {
        jniProxy.melrora_start_karaoke(path);
    }

    /**
     * jni入口：停止背景音乐播放
     */
    public final void stopKaraoke() {
        jniProxy.melrora_stop_karaoke();
    }

    /**
     * jni入口：暂停背景音乐播放
     */
    public final void pauseKaraoke() {
        jniProxy.melrora_pause_karaoke();
    }

    /**
     * jni入口：继续背景音乐播放
     */
    public final void resumeKaraoke() {
        jniProxy.melrora_resume_karaoke();
    }

    /**
     * JNI入口：设置背景音乐音量
     * 
     * @param volume
     */
    public final void setKaraokeVolume(int volume) {
        jniProxy.melrora_set_karaoke_volume(volume);
    }

    /**
     * jni入口：更新对端网络类型
     * 
     * @param localNetType
     * @param remoteNetType
     */
    public final void updatePeersNetworkType(int localNetType, int remoteNetType) {
        jniProxy.melrora_update_peers_network_type(localNetType, remoteNetType);
    }

    /**
     * jni入口：更新本机IP地址信息
     * 
     * @param localIpInfo
     */

    public final void updateLocalIp(int localIpInfo) {
        jniProxy.melrora_update_localIp(localIpInfo);
    }

    /**
     * 获取mjmedia的CPU占用监视器
     */
    public final CpuUsageMonitor getHeartbeat() {
        // Returns null before the first start, and afterwards the monitor created by the most
        // recent start.
        return heartbeat;
    }
}
