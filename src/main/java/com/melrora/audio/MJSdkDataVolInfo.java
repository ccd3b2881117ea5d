/*
 * Persists a volume adjustment table as two sparse maps, one for the earphone section and one for
 * the loudspeaker section, stored as serialized bytes under the volume_info key of MJSdkData. The
 * table is expected to hold at least 2 × getRefVolumeMax slots: earphone in [0, max), loudspeaker
 * in [max, 2·max), with -1 meaning unset. saveObject keeps only breakpoints where the value drops
 * while scanning downward. loadObject rebuilds the full table by filling gaps from the nearest set
 * entry above.
 */
package com.melrora.audio;

import com.melrora.base.config.AgcConfig;
import com.melrora.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MJSdkDataVolInfo implements Serializable
{
	/**
	 *  Sets the Java Object Serialization Specification serial version UID used 
	 *  for this class.
	 */
	private static final long serialVersionUID = 1L;
	
	private HashMap earphoneMap;
	private HashMap loudspeakerMap;
	
	private transient boolean debug = false;

	public MJSdkDataVolInfo() 
	{
		super();
		earphoneMap = new HashMap();
		loudspeakerMap = new HashMap();
	}
	
	/**
	 *  Convert input HashMap to configuration result.
	 *  
	 * @param map   HashMap to convert
	 * @param array result destination
	 * @param begin array section offset
	 * @param max   array section length
	 */
	private void convertMap2Array(HashMap map, int[] array, int begin, int max)
	{
		int i = 0;
		
		int lastValue = -1;
		int key, value;
		
		if(debug) Logger.info("yy-audio", "--load---");
		
		for(Iterator iter = map.entrySet().iterator(); iter.hasNext();)  
		{		 
		    Map.Entry entry = (Map.Entry)iter.next();  
		    key = (Integer)entry.getKey();
		    value = (Integer)entry.getValue();
		    
		    array[begin + key] = value;
		    
		    if(debug) Logger.info("yy-audio", "key=" + entry.getKey() + ",value=" + entry.getValue());
		}
		
		// Scanning downward copies the nearest set value above into each -1 slot. With begin 0,
		// max 5 and map {1=30, 3=50}, the slots are first [-1,30,-1,50,-1] and then
		// [30,30,50,50,-1]; the top slot stays -1 because nothing lies above it.
		for(i = begin + max - 1; i >= begin; --i)
		{
			if(array[i] != -1)
				lastValue = array[i];
			else if (lastValue != -1)
				array[i] = lastValue;
		}
		
		if(debug)
		{
			for(i = begin; i < begin + max; ++i)
			{
				Logger.info("yy-audio", "i=" + i + ",ratio=" + array[i]);
			}
		}
	}
	
	public void loadObject(int[] adjustTable) 
	{	
		try
		{			
			final int REF_VOLUME_MAX = AgcConfig.getInstance().getRefVolumeMax();		
			
			// Every slot is reset to -1 first, so a missing volume_info entry returns an all-unset
			// table.
			for(int i = 0; i < adjustTable.length; ++i)
				adjustTable[i] = -1;
			
			byte[] serialized = MJSdkData.inst().get("volume_info");
			if (serialized == null)
			{
				return;
			}
			
			ByteArrayInputStream bais = new ByteArrayInputStream(serialized);
			ObjectInputStream ois = new ObjectInputStream(bais);
			MJSdkDataVolInfo bufObj = (MJSdkDataVolInfo)ois.readObject();
			// putAll merges into maps that this object may already hold from an earlier load.
			earphoneMap.putAll(bufObj.earphoneMap);
			loudspeakerMap.putAll(bufObj.loudspeakerMap);
		
			ois.close();
			bais.close();
			
			convertMap2Array(earphoneMap, adjustTable, 0, REF_VOLUME_MAX);
			convertMap2Array(loudspeakerMap, adjustTable, REF_VOLUME_MAX, REF_VOLUME_MAX);
		}
		catch(StreamCorruptedException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		catch(ClassNotFoundException e)
		{
			e.printStackTrace();
		}
    }
	
	/**
	 *  Convert configuration result to HashMap
	 *  
	 * @param map   output HashMap to convert to
	 * @param array Input configuration array
	 * @param begin array section offset
	 * @param max   array section length
	 */
	private void convertArray2Map(HashMap map, int[] array, int begin, int max)
	{
		// Scanning down from the top of the section, the first set value is kept. After that, an
		// entry is kept only when it is set and strictly smaller than the last kept one, and every
		// other slot is overwritten in the caller's array with that last value. Example with begin
		// 0, max 5, array [30,40,30,50,-1]: i=4 is skipped, i=3 keeps 3=50, i=2 keeps 2=30, and
		// i=1 (40) and i=0 (30) both become 30. The map is {3=50, 2=30} and the array
		// [30,30,30,50,-1], exactly what loading rebuilds.
		int i = 0;
		
		int lastValue = -1;
		
		for(i = begin + max - 1; i >= begin; --i)
		{
			if(lastValue == -1)
			{
				if(array[i] != -1)
				{
					lastValue = array[i];
					map.put(i - begin, array[i]);
				}
			}
			else
			{
				if ((array[i] != -1) && (array[i] < lastValue))
				{
					map.put(i - begin, array[i]);
					lastValue = array[i];
				}
				else
				{
					array[i] = lastValue;
				}
			}
		}
		
		if(debug)
		{
			Logger.info("yy-audio", "--save---");
			
			for(i = begin; i < begin + max; ++i)
			{
				Logger.info("yy-audio", "i=" + i + ",ratio=" + array[i]);
			}
			
			for(Iterator iter = map.entrySet().iterator(); iter.hasNext();)  
			{
			    Map.Entry entry = (Map.Entry)iter.next();  
			    Logger.info("yy-audio", "key=" + entry.getKey() + ",value=" + entry.getValue());
			}
		}
	}
	
	public void saveObject(int[] adjustTable) 
	{		
		try
		{
			final int REF_VOLUME_MAX = AgcConfig.getInstance().getRefVolumeMax();
				
			// Clearing first stops breakpoints from a previous save from surviving into this one.
			earphoneMap.clear();
			loudspeakerMap.clear();
			
			convertArray2Map(earphoneMap, adjustTable, 0, REF_VOLUME_MAX);
			convertArray2Map(loudspeakerMap, adjustTable, REF_VOLUME_MAX, REF_VOLUME_MAX);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    ObjectOutputStream oos;

			oos = new ObjectOutputStream(baos);
			// Writing this serializes both maps; debug is transient and is not written.
			oos.writeObject(this);
			byte[] serialized = baos.toByteArray();
			oos.close();
		    baos.close();
		    
		    // The bytes reach disk only when MJSdkData saves, and inst throws
		    // IllegalStateException, which is not caught here, if MJSdkData was never initialised.
		    MJSdkData.inst().put("volume_info", serialized);
		}  
		catch (IOException e) 
	    {  
			e.printStackTrace();
	    }
    }

}
