package com.melrora.videosdk;

/**
 * Java face of the native video engine, held by JniProxyHolder and the codec classes; nothing is
 * called on it yet.
 */
public final class MJVideoJniProxy {
}
