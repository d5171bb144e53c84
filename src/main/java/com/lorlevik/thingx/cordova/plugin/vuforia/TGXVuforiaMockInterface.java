package com.lorlevik.thingx.cordova.plugin.vuforia;

import android.widget.Toast;

import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;

public class TGXVuforiaMockInterface {

	private final ActivityProvider activityProvider;
	
	protected TGXVuforiaMockInterface(ActivityProvider activityProvider) {
		this.activityProvider = activityProvider;
	}
	
	/**
	 * Returns the native-backed subclass only for mock builds. Otherwise it returns this Java
	 * implementation.
	 */
	public static TGXVuforiaMockInterface newInstance(ActivityProvider activityProvider) {
		if (isMockBuild()) {
			return new TGXVuforiaMockNativeInterface(activityProvider);
		}
		return new TGXVuforiaMockInterface(activityProvider);
	}
	
	/**
	 * True only if the literal contains "mock". With "genuine" this is false, so newInstance
	 * returns the plain Java class.
	 */
	protected static boolean isMockBuild() {
		String s = "genuine".toLowerCase();
		return s.contains("mock");
	}
	
	/**
	 * Set up the Vuforia Mock Library for AR. [TEST-ONLY METHOD] Shows the gallery for thingmark "2:0",
	 * otherwise asks the user to point the device at the thingmark.
	 * 
	 * @param thingmarkName the name of the thingmark to recognise
	 * @param pose pose matrix
	 */
	public void setupMockLibrary(String thingmarkName, float[] pose) throws InterruptedException {
		// Showing the gallery and the toast needs the UI thread. This returns before that work
		// runs, and the activity is looked up again inside the task.
		activityProvider.getActivity().runOnUiThread(() -> {
			if ("2:0".equals(thingmarkName) && !TGXUtils.isOnHeadMountedTabletDevice()) {
				activityProvider.getActivity().showGallery();
			} else {
				Toast.makeText(activityProvider.getActivity(), "Point device at " + thingmarkName, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * [TEST-ONLY METHOD] 
	 * Reset the Vuforia Mock Library.
	 */
	public void resetMockLibrary() {
	}
	
	/**
	 * Supplies the activity at each call instead of holding a reference to it.
	 */
	public interface ActivityProvider {
		MainActivity getActivity();
	}
}
