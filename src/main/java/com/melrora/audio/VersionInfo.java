package com.melrora.audio;

public final class VersionInfo 
{
	public static boolean enabled = true;
		
	private static String versionName = null;
	private static int versionCode = -1;
	private static String buildType = null;

	public static synchronized String getVersionName()
	{
		if(null != versionName) return versionName;
		versionName = "0.0.0";
		return versionName;
	}
	public static synchronized int getVersionCode()
	{
		if (versionCode != -1) return versionCode ;
		
		versionCode = 0;
		return versionCode;
	}
	
	/**
	 * Reads the version through its getters, so it works before they have run. Only a release
	 * build clears enabled.
	 */
	public static synchronized String getBuildType()
	{
		if(null != buildType) return buildType;
		buildType = "dev-build";

		if (getVersionCode() == 0)
			buildType = "dev-build";
		else if(getVersionName().contains("-SNAPSHOT"))		// snapshot build
			buildType = "daily-build";
		else if (getVersionName().equalsIgnoreCase("0.0.0"))
			buildType = "dev-build";
		else
		{
			buildType = "release-build";
			enabled = false;
		}

		return buildType;
	}
}
