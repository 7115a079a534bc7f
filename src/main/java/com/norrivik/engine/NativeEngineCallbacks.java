package com.norrivik.engine;

/**
 * Calls into the native engine that belong to no module.
 */
public class NativeEngineCallbacks
{
	public static native void destroy();
}
