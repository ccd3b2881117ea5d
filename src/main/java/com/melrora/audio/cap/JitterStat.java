package com.melrora.audio.cap;

import com.melrora.util.Logger;

/**
 * Jitter of a stream of buffer writes or reads: the spread (largest less smallest) of the intervals
 * between consecutive updates made while playing, since the last reset. An update with playing
 * false ends the run, so a pause is not counted as an interval.
 */
final class JitterStat {
	final AudioParams owner;
	private final String name;
	/** Time of the previous update of the current run, -1 when no run is going. */
	private long lastMs = -1;
	private long minInterval = 0;
	private long maxInterval = 0;
	private int intervals = 0;

	JitterStat(AudioParams owner, String name) {
		this.owner = owner;
		this.name = name;
	}

	synchronized void update(long nowMs, boolean playing) {
		if (!playing) {
			lastMs = -1;
			return;
		}
		// The first update of a run only sets lastMs. While intervals is 0, the next interval
		// becomes both min and max.
		if (lastMs >= 0) {
			long interval = nowMs - lastMs;
			if (intervals == 0 || interval < minInterval) {
				minInterval = interval;
			}
			if (intervals == 0 || interval > maxInterval) {
				maxInterval = interval;
			}
			intervals++;
		}
		lastMs = nowMs;
	}

	/**
	 * min and max are left stale; intervals 0 makes the next interval overwrite both.
	 */
	synchronized void reset() {
		lastMs = -1;
		intervals = 0;
	}

	/**
	 * 0 with fewer than two intervals.
	 */
	synchronized int getJitter() {
		// e.g. intervals 100, 120 and 90 ms give a jitter of 30.
		int jitter = intervals < 2 ? 0 : (int) (maxInterval - minInterval);
		Logger.verbose("kv-audio", name + " jitter:" + jitter + " over " + intervals + " intervals");
		return jitter;
	}
}
