/*
 * Mutable record pairing an index with a priority, which EntryComparator sorts by, and an enabled
 * flag that starts false.
 */
package com.melrora.audio;

final class RouteEntry
{
	final AudioDeviceManager controller;
	
	RouteEntry(AudioDeviceManager in, int index, int priority)
	{
		controller = in;
		this.index = index;
		this.priority = priority;
		enabled = false;
	}
	
	public int index;
	public int priority;
	public boolean enabled;
}
