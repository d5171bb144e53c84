/*
 * Loads the Vuforia and TGXEngine native libraries when constructed and records the combined
 * outcome in a static flag that isLoaded reads.
 */
package com.lorlevik.thingx.cordova.plugin.core;

/**
 * Loads the native libraries and remembers whether loading succeeded.
 */
public class TGXLibLoader {

    private static final String TGX_LIB_ENGINE = "TGXEngine";
    private static final String TGX_LIB_VUFORIA = "Vuforia";
    private static boolean librariesLoaded;
    private static final TGXLogger log = new TGXLogger(TGXLibLoader.class);

    public TGXLibLoader() {
        // Vuforia is loaded first, and && skips the engine library once that fails. Because the
        // flag is static, each new instance reloads and overwrites it, and isLoaded returns false
        // until one has been constructed.
        librariesLoaded = loadLibrary(TGX_LIB_VUFORIA) && loadLibrary(TGX_LIB_ENGINE);
    }

    /**
     * Returns false after logging and reporting an UnsatisfiedLinkError or SecurityException to
     * Crashlytics, with the library name under a custom key; any other throwable propagates to the
     * constructor.
     */
    private boolean loadLibrary(String libraryName) {
        String message;
        boolean result = false;
        try {
            System.loadLibrary(libraryName);
            message = "Library lib" + libraryName + ".so loaded.";
            log.i(message);
            result = true;
        } catch (final UnsatisfiedLinkError exception) {
            message = "Library lib" + libraryName + ".so could not be loaded: " + exception;
            log.e(message, exception);
            CrashlyticsWrapper.setString("loadLibrary Failure", libraryName);
            CrashlyticsWrapper.log(message);
            CrashlyticsWrapper.logException(exception);
        } catch (final SecurityException exception) {
            message = "Library lib" + libraryName + ".so was not allowed to be loaded: " + exception;
            log.e(message, exception);
            CrashlyticsWrapper.setString("loadLibrary Failure", libraryName);
            CrashlyticsWrapper.log(message);
            CrashlyticsWrapper.logException(exception);
        }
        return result;
    }

    public boolean isLoaded() {
        return librariesLoaded;
    }
}
