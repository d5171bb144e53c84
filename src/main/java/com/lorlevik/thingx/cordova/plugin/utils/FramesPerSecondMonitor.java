package com.lorlevik.thingx.cordova.plugin.utils;

import android.util.Log;

import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;

/**
 * Frame rate statistics computed in native code and reported to the listeners set here.
 * When verbose logging is enabled, the periodic average is logged.
 */
public final class FramesPerSecondMonitor
{
    private static final TGXLogger log = new TGXLogger("FramesPerSecond");

    public static native void reset();

    public interface DoubleListener
    {
        void onDouble(double framesPerSecond);
    }

    static {
        // Runs once when the class loads. Enabling verbose logging later does not install the
        // logging listener, and the native library must already be loaded here.
        if (log.isLoggable(Log.VERBOSE))
        {
            setPeriodicAverageListener(new LoggingListener());
        }
    }

    public static native void setRollingAverageListener(DoubleListener framesPerSecondListener);

    public static native void setPeriodicAverageListener(DoubleListener framesPerSecondListener);

    private static final class LoggingListener implements DoubleListener
    {
        @Override
        public void onDouble(double framesPerSecond) {
            log.log(Log.VERBOSE, "FPS: %.1f", framesPerSecond);
        }
    }

}
