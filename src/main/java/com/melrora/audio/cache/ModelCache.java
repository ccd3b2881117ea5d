package com.melrora.audio.cache;

import java.util.HashMap;

/*
 * Shared map of device-model entries.
 */
public final class ModelCache {
	
	/**
	 * The raw map carries no type checks, so callers must agree on the key and value types they
	 * store.
	 */
	public static final HashMap modelCache = 
			new HashMap();
}
