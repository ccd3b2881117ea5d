/*
 * Finds the first non-loopback IPv4 address across the device's network interfaces and packs it
 * into an int, returning 0 when none is found or the lookup throws.
 */
package com.melrora.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class LocalIpFinder {

	private static int cachedIp = 0;

	public static void resetCachedIp() {
		cachedIp = 0;
	}

	/**
	 * Rescans the interfaces on every call instead of reading cachedIp, then stores the fresh
	 * result there.
	 */
	public static int getLocalIp() {
		int ip = queryLocalIp();
		cachedIp = ip;
		return ip;
	}

	private static int queryLocalIp() {
		int ip = 0;
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface inter = interfaces.nextElement();
				Enumeration<InetAddress> addresses = inter.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (!address.isLoopbackAddress() && (address instanceof Inet4Address)) {
						byte[] bytes = address.getAddress();
						ip = ip + ((bytes[3] << 24) & 0xFF000000);
						ip = ip + ((bytes[2] << 16) & 0x00FF0000);
						ip = ip + ((bytes[1] << 8) & 0x0000FF00);
						ip = ip + ((bytes[0]) & 0x000000FF);
						return ip;
					}
				}							
			}			
		}catch(SocketException e){			   			
			// A SocketException is logged and then falls through to the final return of 0.
			Logger.error("yy-biz", "socket exception:", e);
		} catch (Exception e) {
			Logger.error("yy-biz", "failed to get local ip", e);
			return 0;

		}

		return 0;
	}
}
