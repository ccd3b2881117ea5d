/*
 * Plain mutable holder of a frame's payload and header bytes with its sizes, channels, samples and
 * flags.
 */
package com.melrora.frame;

public final class Frame 
{	
	public int index = 0;
	public int size = 0;
	public int capacity = 0;
	public byte[] payload = null;
	public byte[] header = null;
	
	public int channels = 0;		
	public int sampleCount = 0;
	public byte flags = 0;
	
	
	
}
