// Stand-in for the AR engine (libVuforia/libTGXEngine), which is not rebuilt here: a Robolectric
// shadow of the engine's manager natives. Initialisation is the engine's licence check, and this
// stand-in always refuses it.
package com.lorlevik.stubs.engine;

import com.lorlevik.thingx.cordova.plugin.armanagement.TGXVuforiaManagerNativeInterface;
import com.lorlevik.thingx.cordova.plugin.armanagement.TGXVuforiaManagerNativeInterface.TrackerDataLoadItem;
import com.lorlevik.thingx.cordova.plugin.armanagement.TGXVuforiaManagerNativeInterface.TrackerDataLoadResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TGXVuforiaManagerNativeInterface.class)
public class ShadowTGXVuforiaManagerNativeInterface {

    /** InitErrorCode.INIT_LICENSE_ERROR_INVALID_KEY as the engine reports it. */
    static final int LICENSE_ERROR_INVALID_KEY = -5;

    /** The licence is never accepted: the placeholder key in vuforia.Config is refused. */
    @Implementation
    protected int nativeInitialize(String sdkKey, boolean startScanningLater, boolean overlayAPIEnabled,
                                   int vuforiaTGXVersion) {
        return LICENSE_ERROR_INVALID_KEY;
    }

    @Implementation
    protected TrackerDataLoadResult[] nativeLoadTrackerDataAndActivate(String sdkKey, TrackerDataLoadItem[] items) {
        return new TrackerDataLoadResult[0];
    }

    @Implementation
    protected String[] nativeGetTracked() {
        return new String[0];
    }
}
