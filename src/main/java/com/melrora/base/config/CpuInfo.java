package com.melrora.base.config;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.melrora.mediasdk.MelroRa;
import com.melrora.util.CPUFeatures;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Device facts: the active network, the CPU frequency, and whole-file reads and writes.
 */
public final class CpuInfo {

	/**
	 * MelroRa's NETWORK_* code of the active network: no connected network counts as unknown, and
	 * mobile networks faster than 2G count as 3G.
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return MelroRa.NETWORK_UNKNOWN;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return MelroRa.NETWORK_WIFI;
		}
		// Connected transports other than Wi-Fi and mobile, e.g. ethernet, count as unknown.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return MelroRa.NETWORK_UNKNOWN;
		}
		switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return MelroRa.NETWORK_2G;
			// This also covers LTE and NETWORK_TYPE_UNKNOWN.
			default:
				return MelroRa.NETWORK_3G;
		}
	}

	/**
	 * The file's bytes, or null when there is no such file.
	 */
	public static byte[] readFile(File file) throws IOException {
		if (!file.isFile()) {
			return null;
		}
		// If the file gets shorter between length() and the read, readFully throws EOFException.
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		return data;
	}

	/**
	 * Replaces the file's contents with data.
	 */
	public static void writeFile(File file, byte[] data) throws IOException {
		// Creates or truncates the file. A write that fails midway leaves it partly written.
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * False when the kernel gives no frequency.
	 */
	public static boolean hasFrequencyInfo() {
		return getMaxFrequency() > 0;
	}

	/** In kHz, 0 when the system does not tell. */
	public static int getMaxFrequency() {
		return CPUFeatures.getMaxCpuFrequency();
	}
}
