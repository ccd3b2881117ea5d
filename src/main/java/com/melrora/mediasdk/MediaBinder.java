/*
 * Binder returned to bound clients, carrying the MelroRaService instance it was built with.
 */
package com.melrora.mediasdk;

import android.os.Binder;

/**
 * mjmedia服务的Binder，对上层提供服务对象
 * 
 */
public final class MediaBinder extends Binder {
	/** 当前mjmedia服务对象 */
	final MelroRaService service;

	public MediaBinder(MelroRaService service) {
		this.service = service;
	}

}
