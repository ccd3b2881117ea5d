package com.melrora.util;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * CPU facts read from Build and the kernel; the family codes are the ones HardwareCodecConfig
 * tests.
 */
public final class CPUFeatures {
	public static final int FAMILY_UNKNOWN = 0;
	public static final int FAMILY_ARM = 1;
	public static final int FAMILY_X86 = 2;
	public static final int FAMILY_MIPS = 3;
	public static final int FAMILY_ARM64 = 4;
	public static final int FAMILY_X86_64 = 5;
	public static final int FAMILY_MIPS64 = 6;

	/**
	 * Family of the preferred ABI.
	 */
	public static int getCpuFamily() {
		// SUPPORTED_ABIS lists the preferred ABI first.
		String abi = Build.SUPPORTED_ABIS[0];
		// arm64 is tested before arm because "arm64-v8a" also starts with "arm".
		if (abi.startsWith("arm64")) {
			return FAMILY_ARM64;
		} else if (abi.startsWith("arm")) {
			return FAMILY_ARM;
		} else if (abi.equals("x86_64")) {
			return FAMILY_X86_64;
		} else if (abi.equals("x86")) {
			return FAMILY_X86;
		} else if (abi.equals("mips64")) {
			return FAMILY_MIPS64;
		} else if (abi.equals("mips")) {
			return FAMILY_MIPS;
		}
		return FAMILY_UNKNOWN;
	}

	public static int getCpuCount() {
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * In kHz, 0 when the kernel does not tell.
	 */
	public static int getMaxCpuFrequency() {
		try {
			// An unreadable file gives an empty string, which fails to parse and yields 0.
			return Integer.parseInt(readText("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Full AEC needs SIMD: a 32-bit ARM CPU only has it with NEON (asimd on ARMv8 kernels), the
	 * other families always do.
	 */
	public static boolean isAecCapable() {
		if (getCpuFamily() != FAMILY_ARM) {
			return true;
		}
		String info = readText("/proc/cpuinfo");
		// A plain substring search over the whole file, e.g. the Features line.
		return info.contains("neon") || info.contains("asimd");
	}

	/**
	 * The file's text, empty when it cannot be read.
	 */
	private static String readText(String path) {
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(path));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line).append('\n');
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// Lines read before the error are kept in the returned text.
			Logger.warn("yy-biz", "cannot read " + path);
		}
		return sb.toString();
	}
}
