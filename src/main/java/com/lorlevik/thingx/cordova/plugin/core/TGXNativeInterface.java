/*
 * Declares the Java side of a native AR scene engine, reached through newInstance, which callers
 * use to build and edit a scene graph of trackers, groups, models, images and markers, and to
 * manage the render surface, tracking and named atoms. Most scene operations take a
 * CompletionCallback and also return a boolean. Methods marked final native are bound to this
 * class in the native library, while the abstract ones are left to the subclass, whose own native
 * declarations bind under its name. Construction pushes a log level into native code, so the
 * library must be loaded first.
 */
package com.lorlevik.thingx.cordova.plugin.core;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Surface;

import com.lorlevik.thingx.cordova.plugin.vuforia.TGXPluginEngine;
import com.lorlevik.thingx.cordova.plugin.vuforia.TGXVuforiaPlugin;

public abstract class TGXNativeInterface
{
    /**
     * This is the only factory, and it always returns the package-private TGXNativeInterfaceNR, so
     * code outside this package works only against this abstract type.
     */
    public static TGXNativeInterface newInstance()
    {
        return new TGXNativeInterfaceNR();
    }

    /**
     * Runs before any subclass constructor body and calls a native method, so the native library
     * must already be loaded when the first instance is made; otherwise the JVM throws
     * UnsatisfiedLinkError here.
     */
    protected TGXNativeInterface()
    {
        nativeSetLogLevel(getAppropriateNativeLogLevel());
    }

    /**
     * Abstract scene operations like this one are implemented in TGXNativeInterfaceNR, mostly as
     * native methods declared there, so their native symbols carry the subclass's name rather than
     * this class's.
     */
    public abstract boolean addTracker(final TGXPluginEngine.CompletionCallback callback, final String trackerName);

    public abstract boolean addGroup(final TGXPluginEngine.CompletionCallback callback, final String name, final String imageName,
                                     final boolean marker, final String parent);

    /**
     * Implementations receive the plugin alongside the callback; TGXNativeInterfaceNR ignores it
     * and forwards the remaining arguments to a native overload.
     */
    public abstract boolean add3DObject(
        TGXVuforiaPlugin plugin,
        final TGXPluginEngine.CompletionCallback callback,
        final String trackerName, final String name,
        final float[] geometryVertex, int nbGeometryVertex,
        final float[] geometryNormal, int nbGeometryNormal,
        final float[] geometryTexcoord, int nbGeometryTexcoord,
        final int[] geometryIndex, int nbGeometryIndex,
        final float[] colors,
        final String texture,
        final String parent);

    public abstract boolean add3DImage(
        final TGXVuforiaPlugin plugin,
        final TGXPluginEngine.CompletionCallback callback,
        final String trackerName, final String name, final String imagePath, final String parent,
        final float fullHeightPixel, final float fullWidthPixel, final int nbAnchorPixelX, final float nbAnchorPixelY,
        final float spaceUnitPerPixel, final int isShadow);

    public abstract boolean addMarker(final TGXPluginEngine.CompletionCallback callback, final String trackerName, final String name, final String filename, final String parent);

    public abstract boolean addPVS(final TGXPluginEngine.CancellableCompletionCallback callback, final String trackerName, final String name, final String filename, final boolean shadow, final String parent);

    public abstract boolean append3DObject(final TGXPluginEngine.CompletionCallback callback, final String tracker, final String name,
                                           final int[] geometryIndex, final int nbGeometryIndex, final float[] geometryVertex);

    public abstract boolean setVertices(
        final TGXPluginEngine.CompletionCallback callback,
        final String nodePath,
        final float[] geometryVertex, int nbGeometryVertex);

    public abstract boolean setTexture(
        final TGXVuforiaPlugin plugin,
        final TGXPluginEngine.CompletionCallback callback,
        final String nodePath,
        final String texture);

    public abstract boolean addLeaderLine(
        final TGXVuforiaPlugin plugin,
        final TGXPluginEngine.CompletionCallback callback,
        final String trackerName,
        final String name,
        final float[] geometryVertex, int nbGeometryVertex,
        final float[] parameter,
        final String texture, final int nbScreenCoord,
        float pointSize, float lineWidth,
        final String parent);

    public abstract boolean addEmitter(
        final TGXVuforiaPlugin plugin,
        final TGXPluginEngine.CompletionCallback callback,
        final String trackerName, final String name,
        final int numParticles,
        final float sourceRadius,
        final float speed,
        final float decay,
        final float gravity,
        final float angle,
        final float size,
        final float mass,
        final float genRate,
        final float[] wind,
        final boolean particlesAreLocal,
        final float[] color,
        final String texture,
        final String parent);

    /**
     * JNI binds final native methods to the name of this class, so renaming or moving this class,
     * or any of these methods, breaks the link with the native library, even though subclasses
     * inherit the methods unchanged.
     */
    public final native void nativeSetLogLevel(int logLevel);
    public final native void nativeInitEngine(Object properties, Object callback);
    public final native void nativeSurfaceCreated(Context context, Surface surface, int x, int y, int width, int height, boolean landscape, boolean tracking);
    public final native void nativeSurfaceChanged(Context context, Surface surface, int x, int y, int width, int height, boolean landscape);
    public final native void nativeSurfaceDestroyed(Context context, Surface surface);
    public final native void nativeCloseEngine();
    public final native String nativeGetVuforiaVersion();
    public final native void nativeSetClipPlanes(float near, float far);
    /**
     * Unlike its neighbours, this method is abstract rather than final native;
     * TGXNativeInterfaceNR supplies it as its own native method.
     */
    public abstract boolean resetObjectTracking();
    public final native void nativeUpdateProjectionMatrix();
    public final native void nativeRenderNR(int screenWidth, int screenHeight);
    /**
     * Declared native even without the native prefix its neighbours use; like them, it is bound
     * under this class's name.
     */
    public final native void setIgnoreTracking(boolean ignoreTracking);

    public final native void setCameraParamsNR(int screenWidth, int screenHeight);
    /**
     * The three listener setters return a boolean produced by native code instead of taking a
     * completion callback.
     */
    public final native boolean setFramePoseListener(TGXPluginEngine.FramePoseListener framePoseListener);
    public final native boolean setGenericARListener(TGXPluginEngine.GenericARListener listener);
    public final native boolean setTrackingStateListener(TGXPluginEngine.TrackingStateListener listener);

    public abstract boolean loadPVI(final TGXPluginEngine.CompletionCallback callback, final String modelID, final String url);
    public abstract boolean loadViewState(final TGXPluginEngine.CompletionCallback callback, final String modelID, final int viewIndex);
    public abstract boolean initAtom(final String atomName, final String properties);
    public abstract boolean configureAtom(final String atomName, final String configuration);
    public abstract boolean startAtom(final String atomName);
    public abstract boolean stopAtom(final String atomName);
    public abstract boolean userPick(final TGXPluginEngine.CompletionCallback callback, final int x, final int y);
    /**
     * Like addPVS, this method takes a CancellableCompletionCallback rather than the plain
     * CompletionCallback used by the other scene calls.
     */
    public abstract boolean setModelURL(final TGXPluginEngine.CancellableCompletionCallback callback, final String modelID, final String url);
    public abstract boolean takeScreenshot(TGXPluginEngine.CompletionCallbackForImage callback, boolean includeUi);
    public abstract boolean startBatch(final TGXPluginEngine.CompletionCallback callback);
    public abstract boolean resetAreaTracking();
    public abstract boolean setColor(final TGXPluginEngine.CompletionCallback callback, final String nodePath, float r, float g, float b, float a);
    public abstract boolean unsetColor(final TGXPluginEngine.CompletionCallback callback, final String nodePath);
    public abstract boolean setProperties(final TGXPluginEngine.CompletionCallback callback, final String nodePath,
                                          float scaleX, float scaleY, boolean visible, boolean enabled, boolean selectable,
                                          boolean pickable, boolean castShadows, boolean receiveShadows, String label);
    public abstract boolean setCameraLocked(final TGXPluginEngine.CompletionCallback callback, boolean cameraLocked);
    public abstract boolean setDropShadow(final TGXPluginEngine.CompletionCallback callback, boolean dropShadows);
    public abstract boolean resetSpatialTracking();
    public abstract boolean exitSpatialPlacementMode();
    public abstract boolean getAllPropertyValues(final TGXPluginEngine.CompletionCallback callback, final String parentNodePath);
    public abstract boolean setShader(final TGXPluginEngine.CompletionCallback callback, final String nodePath, final String v, final String f);


    public abstract boolean executeBatch(final TGXPluginEngine.CompletionCallback callback);

    public abstract boolean gotoStep(final TGXPluginEngine.CompletionCallback callback, final String modelID, final int stepIndex, final String stepName);

    public abstract boolean playStep(final TGXPluginEngine.CompletionCallback callback, final String viewID, final int viewIndex);

    public abstract boolean removeNode(final TGXPluginEngine.CompletionCallback callback, final String nodePath, final boolean recursive);

    public abstract boolean insertGroupNode(final TGXPluginEngine.CompletionCallback callback, final String nodePath, final String newNodePath);

    public abstract boolean setScale(final TGXPluginEngine.CompletionCallback callback, final String nodePath, final float scaleX, final float scaleY, final float scaleZ);
    public abstract boolean setRotation(final TGXPluginEngine.CompletionCallback callback, final String nodePath, final float rotX, final float rotY, final float rotZ);
    public abstract boolean setTranslation(final TGXPluginEngine.CompletionCallback callback, final String nodePath, final float translationX, final float translationY, final float translationZ);

    /**
     * The gesture deltas return nothing and take no callback, so callers get no result from them;
     * resetGestureTransforms is the only gesture call that reports back.
     */
    public abstract void applyTranslateGestureDelta(final String[] targets, final float panDeltaX, final float panDeltaY, final float pinchDeltaX, final float pinchDeltaY);
    public abstract void applyRotateGestureDelta(final String[] targets, final float twistDelta);
    public abstract void applyScaleGestureDelta(final String[] targets, final float pinchScaleMultiplier);
    public abstract boolean resetGestureTransforms(final TGXPluginEngine.CompletionCallback callback);

    public final native void handleOrientationChangeNR();

    /**
     * Takes the activity and a file path and returns an int rather than a boolean; the meaning of
     * its values is defined in native code.
     */
    public final native int isSpatialTrackingSupported(final Activity app, final String filePath);

    /**
     * This tag is used only to test loggability when choosing the native log level; this class
     * writes no log lines with it.
     */
    private static final String NATIVE_LOG_TAG = "TGX_C++";

    // Lowest level enabled for the native tag, or ERROR if none of the lower ones is
    private static int getAppropriateNativeLogLevel() {
        final TGXLogger logger = new TGXLogger(NATIVE_LOG_TAG);

        // The levels run from most to least verbose, so the first loggable entry is the lowest
        // enabled level; reordering the array would change the level sent to native code.
        final int[] logLevels =
                {
                        Log.DEBUG,
                        Log.INFO,
                        Log.WARN
                };

        // If TGXLogger reports the tag loggable at INFO but not DEBUG, the loop returns Log.INFO
        // on its second pass; if none of the three levels passes, control falls through to the
        // line below.
        for (int logLevel : logLevels) {
            if (logger.isLoggable(logLevel)) {
                return logLevel;
            }
        }
        // The method never returns a level above ERROR, so native code is given ERROR even when
        // the tag allows none of the lower levels.
        return Log.ERROR;
    }
}
