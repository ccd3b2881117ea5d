/*
 * Orders RouteEntry objects by ascending priority; both arguments are cast, so any other type
 * throws ClassCastException.
 */
package com.melrora.audio;

import java.util.Comparator;

final class EntryComparator implements Comparator
{
	final AudioDeviceManager controller;
	
	EntryComparator(AudioDeviceManager in)
	{
		controller  = in;
	}
	
	@Override  
    public final int compare(Object object1, Object object2)
	{     
        RouteEntry entry1 = (RouteEntry)object1;
        RouteEntry entry2 = (RouteEntry)object2;
          
        // For priorities 2 and 5 the result is -3, so the entry with priority 2 sorts first.
        return entry1.priority - entry2.priority;
    }  

}
