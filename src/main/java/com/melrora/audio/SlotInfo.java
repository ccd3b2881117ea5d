/*
 * Mutable record of an index, start and end bounds, and a state that starts at 2.
 */
package com.melrora.audio;

final class SlotInfo 
{
	final AudioDeviceManager controller;
	
	SlotInfo(AudioDeviceManager in, int index, int begin, int end)
	{
		controller = in;
		this.index = index;
		start = begin;
		this.end = end;
		state = 2;
	}
	public int index;
	public int start;
	public int end;
	public int state;
}
