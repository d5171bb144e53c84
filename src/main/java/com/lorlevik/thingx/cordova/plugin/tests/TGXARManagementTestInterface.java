/*
 * Gives Java entry points to native AR management tests. Each method takes the activity as a plain
 * Object and returns the native test's boolean result.
 */
package com.lorlevik.thingx.cordova.plugin.tests;

/**
 * Provide the hooks to call native tests from Java
 */
public class TGXARManagementTestInterface {

    public native boolean testInitAndDeinit(Object arActivity);

    public native boolean testNormalStartup(Object arActivity);

    public native boolean testSuspendedStartup(Object arActivity);

    public native boolean testPauseAndResume(Object arActivity);

    public native boolean testHandleOrientationChange(Object arActivity);

    public native boolean testCleanupAndPause(Object arActivity);

    public native boolean testCleanupAndContinue(Object arActivity);

    /**
     * The only test that also takes tracker data, passed as a string.
     */
    public native boolean testTrackerDataLoad(Object arActivity, String trackerData);

}
