// Stand-in for the AR engine's scene graph (libTGXEngine), which is not rebuilt here: a Robolectric
// shadow of the engine natives that take a completion callback. Each call is accepted and its
// callback completes with success (empty data) on the engine's own thread, as the engine would.
package com.lorlevik.stubs.engine;

import com.lorlevik.thingx.cordova.plugin.vuforia.TGXPluginEngine.CancellableCompletionCallback;
import com.lorlevik.thingx.cordova.plugin.vuforia.TGXPluginEngine.CompletionCallback;
import com.lorlevik.thingx.cordova.plugin.vuforia.TGXPluginEngine.CompletionCallbackForImage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.lorlevik.thingx.cordova.plugin.core.TGXNativeInterfaceNR")
public class ShadowTGXNativeInterfaceNR {
    private static final ExecutorService engineThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "TGXEngine stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private static boolean done(CompletionCallback callback) {
        engineThread.execute(() -> callback.complete(true, ""));
        return true;
    }

    private static boolean done(CancellableCompletionCallback callback) {
        engineThread.execute(() -> callback.complete(CancellableCompletionCallback.Result.SUCCEEDED, ""));
        return true;
    }

    @Implementation protected boolean addTracker(CompletionCallback c, String trackerName) { return done(c); }
    @Implementation protected boolean setTexture(CompletionCallback c, String nodePath, String texture) { return done(c); }
    @Implementation protected boolean add3DObject(CompletionCallback c, String trackerName, String name, float[] vertex, int nbVertex,
            float[] normal, int nbNormal, float[] texcoord, int nbTexcoord, int[] index, int nbIndex, float[] colors,
            String texture, String parent) { return done(c); }
    @Implementation protected boolean add3DImage(CompletionCallback c, String trackerName, String name, String imagePath,
            float fullHeightPixel, float fullWidthPixel, int nbAnchorPixelX, float nbAnchorPixelY, float spaceUnitPerPixel,
            int isShadow) { return done(c); }
    @Implementation protected boolean addGroup(CompletionCallback c, String trackerName, String name, boolean isMarker, String parent) { return done(c); }
    @Implementation protected boolean append3DObject(CompletionCallback c, String tracker, String name, int[] index, int nbIndex, float[] vertex) { return done(c); }
    @Implementation protected boolean addMarker(CompletionCallback c, String trackerName, String name, String imagePath, String parent) { return done(c); }
    @Implementation protected boolean addPVS(CancellableCompletionCallback c, String trackerName, String name, String modelID, boolean shadow, String parent) { return done(c); }
    @Implementation protected boolean nativeLoadPVI(CompletionCallback c, String modelID, String url) { return done(c); }
    @Implementation protected boolean loadViewState(CompletionCallback c, String modelID, int viewIndex) { return done(c); }
    @Implementation protected boolean userPick(CompletionCallback c, int x, int y) { return done(c); }
    @Implementation protected boolean setModelURL(CancellableCompletionCallback c, String modelID, String url) { return done(c); }
    @Implementation protected boolean startBatch(CompletionCallback c) { return done(c); }
    @Implementation protected boolean setColor(CompletionCallback c, String nodePath, float r, float g, float b, float a) { return done(c); }
    @Implementation protected boolean unsetColor(CompletionCallback c, String nodePath) { return done(c); }
    @Implementation protected boolean setProperties(CompletionCallback c, String nodePath, float scaleX, float scaleY, boolean visible,
            boolean enabled, boolean selectable, boolean pickable, boolean castShadows, boolean receiveShadows, String label) { return done(c); }
    @Implementation protected boolean setCameraLocked(CompletionCallback c, boolean cameraLocked) { return done(c); }
    @Implementation protected boolean setDropShadow(CompletionCallback c, boolean dropShadows) { return done(c); }
    @Implementation protected boolean getAllPropertyValues(CompletionCallback c, String parentNodePath) { return done(c); }
    @Implementation protected boolean setShader(CompletionCallback c, String nodePath, String v, String f) { return done(c); }
    @Implementation protected boolean executeBatch(CompletionCallback c) { return done(c); }
    @Implementation protected boolean gotoStep(CompletionCallback c, String modelID, int stepIndex, String headerText) { return done(c); }
    @Implementation protected boolean playStep(CompletionCallback c, String viewID, int viewIndex) { return done(c); }
    @Implementation protected boolean removeNode(CompletionCallback c, String nodePath, boolean recursive) { return done(c); }
    @Implementation protected boolean insertGroupNode(CompletionCallback c, String nodePath, String newNodePath) { return done(c); }
    @Implementation protected boolean setScale(CompletionCallback c, String nodePath, float x, float y, float z) { return done(c); }
    @Implementation protected boolean setRotation(CompletionCallback c, String nodePath, float x, float y, float z) { return done(c); }
    @Implementation protected boolean setTranslation(CompletionCallback c, String nodePath, float x, float y, float z) { return done(c); }
    @Implementation protected boolean resetGestureTransforms(CompletionCallback c) { return done(c); }

    /** The engine renders nothing here, so the screenshot is an empty image. */
    @Implementation
    protected boolean takeScreenshot(CompletionCallbackForImage c, boolean includeUi) {
        engineThread.execute(() -> c.complete(true, new byte[0], 0, 0, null));
        return true;
    }
}
