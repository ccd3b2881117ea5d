package com.melrora.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * One reading of the CPU time counters in the first ("cpu") line of /proc/stat, in clock ticks.
 */
public final class CpuStatSampler {
	public long totalTime = 0;
	/** The total less idle and iowait. */
	public long busyTime = 0;

	/**
	 * A failed read keeps the previous reading.
	 */
	public void sample() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"));
			String line;
			try {
				line = reader.readLine();
			} finally {
				reader.close();
			}
			// cpu user nice system idle iowait irq softirq ...
			String[] fields = line.trim().split("\\s+");
			long total = 0;
			for (int i = 1; i < fields.length; i++) {
				// Sums every counter after the "cpu" label.
				total += Long.parseLong(fields[i]);
			}
			totalTime = total;
			// Fields 4 and 5 are idle and iowait. e.g. a total of 1000 with idle 600 and iowait 50
			// gives busy 350.
			busyTime = total - Long.parseLong(fields[4]) - Long.parseLong(fields[5]);
		} catch (IOException e) {
			Logger.error("yy-biz", "read /proc/stat failed", e);
		}
	}
}
