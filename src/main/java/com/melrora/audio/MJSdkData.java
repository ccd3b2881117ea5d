/*
 * Process-wide store of named byte arrays, persisted as one Java-serialized object in the SDK
 * config directory. init creates the instance and merges the file into it, inst hands it out and
 * throws until init has run, and release writes the map back. put, get, load and save all
 * synchronize on the instance, so a save cannot interleave with a put from another thread.
 */
package com.melrora.audio;

import android.content.Context;

import com.melrora.base.config.CpuInfo;
import com.melrora.util.Logger;
import com.melrora.util.SdkEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Persist SDK data and provide fetch/access method for SDK configuration.
 */
public final class MJSdkData implements Serializable
{
	/**
	 *  Serial version UID 
	 */
	private static final long serialVersionUID = 1L;
	/**
	 *  data-persisting filename.
	 */
	private static final String FILE_NAME = "mjsdk_config"; 
	/**
	 *  data container. 
	 */
	private HashMap mMap;

	/**
	 *  Not serialized
	 */
	private transient Context mContext;

	private MJSdkData(Context context)
	{
		super();
		mContext = context;
		mMap = new HashMap();
	}
	
	public final synchronized void put(String key, byte[] value)
	{
		this.mMap.put(key, value);
	}
	
	public final synchronized byte[] get(String key)
	{
		return (byte[])this.mMap.get(key);
	}
	
	public final synchronized void load()
	{
		ObjectInputStream ois = null;
		try 
		{
			byte[] serialized = CpuInfo.readFile(new File(SdkEnvironment.configOutputDir, FILE_NAME));
			// A null read returns early, leaving the map as it was.
			if (serialized == null)
			{
				return;
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(serialized);
			ois = new ObjectInputStream(bais);
			MJSdkData deserialized = (MJSdkData)ois.readObject();
			// putAll merges: keys from the file overwrite the same keys already put, and other
			// keys are kept.
			this.mMap.putAll(deserialized.mMap);
		}
		catch (IOException e) 
		{
			Logger.verbose("yy-biz", "YYSdkData load failed", e);
		}
		catch(Exception e)
		{
			Logger.debug("yy-biz", "YYSdkData unknown error when loading", e);
		}
		finally 
		{
			if (null != ois)
			{
				try 
				{
					ois.close();
				}
				catch (IOException e)
				{
					Logger.info("yy-biz", "close YYSdkData input stream failed",e);
				}
			}
		}   
	}
	
	public final synchronized void save()
	{
		ObjectOutputStream oos = null;
        try 
		{
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	oos = new ObjectOutputStream(baos);
			// Serializing this writes mMap only; mContext is transient and sInstance is static, so
			// neither is written.
			oos.writeObject(this);
			oos.flush();
			byte[] serialized = baos.toByteArray();
			CpuInfo.writeFile(new File(SdkEnvironment.configOutputDir, FILE_NAME), serialized);
        } 
        catch (IOException e) 
		{ 
        	Logger.debug("yy-biz", "YYSdkData not found when saving");
        }
        finally 
		{
        	if (null != oos)
			{
	            try 
				{
	            	oos.close();
	            }
				catch (IOException e) 
				{
					Logger.warn("yy-biz", "close YYSdkData output stream failed");
				}
	        }
		}
	}
	
	/**
	 *  Singleton instance
	 */
	private static transient MJSdkData sInstance = null;
	
	public static void init(Context context)
	{
		// Calling init again discards the earlier instance together with any puts it has not
		// saved.
		sInstance = new MJSdkData(context);
		sInstance.load();
		Logger.info("yy-audio", "[sdkdata]## init & load ##");
	}
	
	/**
	 * release saves but keeps sInstance, so inst still works after it.
	 */
	public static void release()
	{
		if (sInstance != null)
		{
			sInstance.save();
			Logger.info("yy-audio", "[sdkdata]## save & released ##");
		}
	}
	
	public static MJSdkData inst()
	{
		if(null == sInstance)
		{
			throw new IllegalStateException("YYSdkData is not inited!");
		}
		return sInstance;
	}
}
