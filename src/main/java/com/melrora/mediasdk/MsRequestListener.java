/*
 * Throttles requests for a new media server list. At most one is forwarded every three seconds, as
 * a connection-status command carrying MEDIA_REGET_MS_LIST.
 */
package com.melrora.mediasdk;

import android.os.SystemClock;

import com.melrora.audio.net.IRequestMSListener;
import com.melrora.util.Logger;

/**
 * mjmedia请求获取新的mjmedia服务器地址的回调方法
 * 
 * @ClassName: MsRequestListener
 */
final class MsRequestListener implements IRequestMSListener {

    /**
     * 上次请求分配ms服务器时间，用于防止短时间内多次执行重分配
     */
    private long lastRequestTime;

    /**
     * 最小的间隔，连续两次请求的间隔不能少于这个值
     */
    private final static long MIN_INTERVAL = 3000;

    final MediaEngine engine;

    /**
     * 构造方法中初始化时间为0
     */
    MsRequestListener(MediaEngine engine) {
        this.engine = engine;
        this.lastRequestTime = 0;

    }

    @Override
    public final synchronized void requestNewMS() {
        // uptimeMillis is monotonic, so changes to the wall clock do not affect the interval.
        long now = SystemClock.uptimeMillis();
        // With the last send at 10000, a request at 12000 (a gap of 2000) is only logged, while
        // one at 13001 is sent. Rejected requests leave lastRequestTime unchanged.
        if (now - lastRequestTime > MIN_INTERVAL) {
            // 只允许3秒执行一次
            Logger.info("yy-media", "[melrora-service]send MEDIA_REGET_MS_LIST message!");
            // 以连接状态消息上报状态码920
            engine.sendCommand(1, MelroRa.MEDIA_REGET_MS_LIST);
            lastRequestTime = now;
        } else {
            Logger.warn("yy-media", "[melrora-service]ReGetMSAddr() already triggered before:"
                    + (now - lastRequestTime));
        }

    }

}
