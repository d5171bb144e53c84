/*
 * Implements the abstract engine interface almost entirely as native methods bound under this
 * class's name. Three methods, add3DObject, add3DImage and setTexture, accept the plugin argument
 * only to match the abstract signature and pass the rest to private native overloads of the same
 * name. loadPVI is the only method that changes its arguments in Java: it reduces a URL or path to
 * a bare file name before the native call. The class is final and package-private, so it is
 * reached only through TGXNativeInterface.newInstance, and the inherited constructor sets the
 * native log level before any of these methods can run.
 */
package com.lorlevik.thingx.cordova.plugin.core;

import com.lorlevik.thingx.cordova.plugin.vuforia.TGXPluginEngine;
import com.lorlevik.thingx.cordova.plugin.vuforia.TGXVuforiaPlugin;

import java.net.MalformedURLException;
import java.net.URL;

final class TGXNativeInterfaceNR extends TGXNativeInterface
{
        /**
         * Java resolves the call below to the private native overload because its argument list
         * starts with the callback rather than a TGXVuforiaPlugin, so this is forwarding and not
         * recursion; the plugin is not passed on.
         */
        public boolean add3DObject(
            TGXVuforiaPlugin plugin,
            final TGXPluginEngine.CompletionCallback callback,
            final String trackerName, final String name,
            final float[] geometryVertex, int nbGeometryVertex,
            final float[] geometryNormal, int nbGeometryNormal,
            final float[] geometryTexcoord, int nbGeometryTexcoord,
            final int[] geometryIndex, int nbGeometryIndex,
            final float[] colors,
            final String texture,
            final String parent)
    {
        return add3DObject(callback, trackerName, name, geometryVertex, nbGeometryVertex, geometryNormal, nbGeometryNormal, geometryTexcoord, nbGeometryTexcoord,
                           geometryIndex, nbGeometryIndex, colors, texture, parent);
    }

    /**
     * Follows the same forwarding pattern as add3DObject; the call below must match the private
     * native overload's argument order exactly, because JNI reads arguments by position and not by
     * name.
     */
    public boolean add3DImage(
            final TGXVuforiaPlugin plugin,
            final TGXPluginEngine.CompletionCallback callback,
            final String trackerName, final String name, final String imagePath, final String parent,
            final float fullHeightPixel, final float fullWidthPixel, final int nbAnchorPixelX, final float nbAnchorPixelY,
            final float spaceUnitPerPixel, final int isShadow)
    {
        return add3DImage(callback, trackerName, name, imagePath, fullHeightPixel,  fullWidthPixel,  nbAnchorPixelX, nbAnchorPixelY,
                            spaceUnitPerPixel, isShadow);
    }

    /**
     * Forwards to the private native setTexture; if that overload's parameters were changed to
     * match this method's, the call would resolve to this method and recurse until the stack
     * overflowed.
     */
    public boolean setTexture(
            final TGXVuforiaPlugin plugin,
            final TGXPluginEngine.CompletionCallback callback,
            final String nodePath,
            final String texture)
    {
        return setTexture(callback, nodePath, texture);
    }

    public boolean setVertices(
            final TGXPluginEngine.CompletionCallback callback,
            final String nodePath,
            final float[] geometryVertex, int nbGeometryVertex)
    {
        callback.complete(false, "setVertices not implemented");
        return false;
    }

    public boolean addLeaderLine(
            final TGXVuforiaPlugin plugin,
            final TGXPluginEngine.CompletionCallback callback,
            final String trackerName,
            final String name,
            final float[] geometryVertex, int nbGeometryVertex,
            final float[] parameter,
            final String texture, final int nbScreenCoord,
            float pointSize, float lineWidth,
            final String parent)
    {
        callback.complete(false, "addLeaderLine not implemented");
        return false;
    }

    public boolean addEmitter(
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
            final String parent)
    {
        callback.complete(false, "addEmitter not implemented");
        return false;
    }

    /**
     * Native methods declared here get JNI symbols named after TGXNativeInterfaceNR, so the native
     * library must export them under this class's fully qualified name.
     */
    public native boolean addTracker(final TGXPluginEngine.CompletionCallback callback, final String trackerName);

    /**
     * Because this overload is private, only the public wrapper above can reach it, and native
     * code never receives the plugin.
     */
    private native boolean setTexture(final TGXPluginEngine.CompletionCallback callback, final String nodePath, final String texture);

    private native boolean add3DObject(
        TGXPluginEngine.CompletionCallback callback,
        final String trackerName, final String name,
        final float[] geometryVertex, int nbGeometryVertex,
        final float[] geometryNormal, int nbGeometryNormal,
        final float[] geometryTexcoord, int nbGeometryTexcoord,
        final int[] geometryIndex, int nbGeometryIndex,
        final float[] colors,
        final String texture,
        final String parent);

    private native boolean add3DImage(
            TGXPluginEngine.CompletionCallback callback,
            final String trackerName, final String name, final String imagePath,
            final float fullHeightPixel, final float fullWidthPixel, final int nbAnchorPixelX, final float nbAnchorPixelY,
            final float spaceUnitPerPixel, final int isShadow);

    /**
     * JNI passes arguments by position, so only the order and types of these parameters must agree
     * with the native function; their names play no part in the binding.
     */
    public native boolean addGroup(final TGXPluginEngine.CompletionCallback callback,
                                   final String trackerName,
                                   final String name,
                                   final boolean isMarker,
                                   final String parent);

    public native boolean append3DObject(final TGXPluginEngine.CompletionCallback callback, final String tracker, final String name,
                                         final int[] geometryIndex, final int nbGeometryIndex, final float[] geometryVertex);

    public native boolean addMarker(final TGXPluginEngine.CompletionCallback callback,
                                    final String trackerName, final String name, final String imagePath,
                                    final String parent);

    public native boolean addPVS(final TGXPluginEngine.CancellableCompletionCallback callback,
                                 final String trackerName, final String name, final String modelID,
                                 final boolean shadow, final String parent);

    /**
     * Receives the file name already reduced by loadPVI, not the URL the caller passed in.
     */
    private native boolean nativeLoadPVI(final TGXPluginEngine.CompletionCallback callback, final String modelID, final String url);

    public boolean loadPVI(final TGXPluginEngine.CompletionCallback callback, final String modelID, String url)
    {
        // An empty url skips all processing and reaches the native call as an empty string; a null
        // url throws NullPointerException here, before any native call.
        if (!url.isEmpty())
        {
            // A string that is not a valid URL, such as the relative path "models/part.pvz",
            // throws MalformedURLException, which is swallowed so the raw string still goes on to
            // decoding and file-name extraction.
            try { url = new URL(url).getPath(); } catch (MalformedURLException ignored) {}
            url = TGXUtils.urlDecode(url);
            // Keep only the file name
            url = url.substring(url.lastIndexOf('/') + 1);
        }
        // modelID is passed through unchanged; only url has been rewritten.
        return nativeLoadPVI(callback, modelID, url);
    }

    public native boolean loadViewState(final TGXPluginEngine.CompletionCallback callback, final String modelID, final int viewIndex);

    public native boolean initAtom(final String atomName, final String properties);

    public native boolean configureAtom(final String atomName, final String configuration);

    public native boolean startAtom(final String atomName);

    public native boolean stopAtom(final String atomName);

    public native boolean userPick(final TGXPluginEngine.CompletionCallback callback, final int x, final int y);

    /**
     * Unlike loadPVI, this method passes its url to native code as given, without reducing it to a
     * file name.
     */
    public native boolean setModelURL(final TGXPluginEngine.CancellableCompletionCallback callback, final String modelID, final String url);

    public native boolean takeScreenshot(TGXPluginEngine.CompletionCallbackForImage callback, boolean includeUi);

    public native boolean startBatch(final TGXPluginEngine.CompletionCallback callback);

    /**
     * Implements the abstract resetObjectTracking as a native method bound under this class's
     * name, whereas its final native neighbours in the base class are bound under the base class's
     * name.
     */
    public native boolean resetObjectTracking();

    public native boolean resetAreaTracking();

    public native boolean setColor(final TGXPluginEngine.CompletionCallback callback, final String nodePath, float r, float g, float b, float a);

    public native boolean unsetColor(final TGXPluginEngine.CompletionCallback callback, final String nodePath);

    public native boolean setProperties(final TGXPluginEngine.CompletionCallback callback, final String nodePath,
                                        float scaleX, float scaleY, boolean visible, boolean enabled, boolean selectable,
                                        boolean pickable, boolean castShadows, boolean receiveShadows, String label);

    public native boolean setCameraLocked(final TGXPluginEngine.CompletionCallback callback, final boolean cameraLocked);

    public native boolean setDropShadow(final TGXPluginEngine.CompletionCallback callback, final boolean dropShadows);

    public native boolean resetSpatialTracking();

    public native boolean exitSpatialPlacementMode();

    public native boolean getAllPropertyValues(final TGXPluginEngine.CompletionCallback callback, final String parentNodePath);

    public native boolean setShader(final TGXPluginEngine.CompletionCallback callback, final String nodePath, final String v, final String f);

    /**
     * Nothing on the Java side enforces an order between startBatch and executeBatch; any
     * sequencing between them is left to native code.
     */
    public native boolean executeBatch(final TGXPluginEngine.CompletionCallback callback);
    public native boolean gotoStep(final TGXPluginEngine.CompletionCallback callback, final String modelID, final int stepIndex, final String headerText);
    public native boolean playStep(final TGXPluginEngine.CompletionCallback callback, final String viewID, final int viewIndex);
    public native boolean removeNode(final TGXPluginEngine.CompletionCallback callback, final String nodePath, final boolean recursive);
    public native boolean insertGroupNode(final TGXPluginEngine.CompletionCallback callback, final String nodePath, final String newNodePath);

    public native boolean setScale(final TGXPluginEngine.CompletionCallback callback, final String nodePath, final float scaleX, final float scaleY, final float scaleZ);
    public native boolean setRotation(final TGXPluginEngine.CompletionCallback callback, final String nodePath, final float rotX, final float rotY, final float rotZ);
    public native boolean setTranslation(final TGXPluginEngine.CompletionCallback callback, final String nodePath, final float translationX, final float translationY, final float translationZ);

    /**
     * These three gesture methods return void and take no callback, so they report no result to
     * the caller; each receives its targets as a Java array.
     */
    public native void applyTranslateGestureDelta(final String[] targets, final float panDeltaX, final float panDeltaY, final float pinchDeltaX, final float pinchDeltaY);
    public native void applyRotateGestureDelta(final String[] targets, final float twistDelta);
    public native void applyScaleGestureDelta(final String[] targets, final float pinchScaleMultiplier);
    /**
     * Unlike the three gesture calls above, the reset returns a boolean and takes a completion
     * callback.
     */
    public native boolean resetGestureTransforms(final TGXPluginEngine.CompletionCallback callback);
}
