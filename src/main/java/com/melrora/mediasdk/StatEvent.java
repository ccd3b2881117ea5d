package com.melrora.mediasdk;

/**
 * mjmedia的状态事件
 * 
 */

public final class StatEvent {

    /** 状态事件对应的状态类型 */
    public int type;
    /** 状态事件对应的状态值 */
    public float value;
    /** 事件发生时间，单位(毫秒,从1970年1月1日到现在的毫秒数) */
    public long time;

}
