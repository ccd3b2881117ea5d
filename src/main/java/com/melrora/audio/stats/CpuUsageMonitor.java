/*
 * Measures CPU load by sampling busy and total CPU times and turning their change between samples
 * into a percentage, keeping the highest value seen. Run reposts itself every ten seconds on the
 * given handler until stop, and takePeakUsage reads and clears that peak.
 */
package com.melrora.audio.stats;

import android.os.Debug;
import android.os.Handler;

import com.melrora.util.CpuStatSampler;

public final class CpuUsageMonitor implements Runnable {
	
	private CpuStatSampler sampler;
	private long peakUsage = 0l;
	private long lastTotal = 0;
	private long lastBusy = 0;
	private long currentTotal = 0;
	private long currentBusy = 0;
	
	private boolean running = true;
	private Handler handler = null;
	
	public CpuUsageMonitor(Handler statsHandler) {
		sampler = new CpuStatSampler();
		handler = statsHandler;
	}
	
	public final void stop() {
		running = false;
	}
	
	@Override
	public final void run() {
		sampler.sample();
		// The first sample has no baseline, so it becomes its own baseline and yields zero usage.
		if(lastTotal == 0) {
			lastTotal = sampler.totalTime;
			lastBusy = sampler.busyTime;
		}
		currentTotal = sampler.totalTime;
		currentBusy = sampler.busyTime;
		long totalDiff = currentTotal - lastTotal;
		long usage = 0;
		if(totalDiff != 0) {
			// Busy growing by 30 while total grows by 200 gives 15 percent.
			usage = 100 * (currentBusy - lastBusy) /	totalDiff;
		}
		lastTotal = currentTotal;
		lastBusy = currentBusy;
		if(usage > peakUsage) {
			peakUsage = usage;
		}
		if(running) {
			handler.postDelayed(this, 10 * 1000);
		}
    }
	
	/**
	 * Return the peak cpu usage since the last call and reset it
	 * @return cpu usage %
	 */
	public final int takePeakUsage() {
		// With no peak recorded yet, a fresh sample still returns usage since the last sample.
		if (peakUsage == 0) {
			sampler.sample();
			currentTotal = sampler.totalTime;
			currentBusy = sampler.busyTime;
			long totalDiff = currentTotal - lastTotal;
			if(totalDiff != 0) {
				peakUsage = 100 * (currentBusy - lastBusy) /	totalDiff;
			}
			lastTotal = currentTotal;
			lastBusy = currentBusy;
		}
		long ret = peakUsage;
		peakUsage = 0l;

		return (int) ret;
	}
	
	public static int getTotalPssMemory() {
		Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(memoryInfo);
		return memoryInfo.getTotalPss();
	}

}
