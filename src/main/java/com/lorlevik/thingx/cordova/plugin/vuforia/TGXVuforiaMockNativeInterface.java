package com.lorlevik.thingx.cordova.plugin.vuforia;

/**
 * Created only by newInstance on mock builds. The native library that provides these methods must
 * be loaded first, or calls throw UnsatisfiedLinkError.
 */
final class TGXVuforiaMockNativeInterface extends TGXVuforiaMockInterface {

	protected TGXVuforiaMockNativeInterface(ActivityProvider activityProvider) {
		super(activityProvider);
	}
	
	/**
	 * Set up the Vuforia Mock Library for AR. [TEST-ONLY METHOD]
	 * 
	 * @param thingmarkName the name of the thingmark to recognise
	 * @param pose pose matrix
	 */
	@Override
	public native void setupMockLibrary(String thingmarkName, float[] pose);
	
	/**
	 * [TEST-ONLY METHOD] 
	 * Reset the Vuforia Mock Library.
	 */
	@Override
	public native void resetMockLibrary();
}
