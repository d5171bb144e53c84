/*
 * Connects a Cordova plugin to a native AR engine on Android. It builds the SurfaceView the engine
 * draws into, runs a frame loop on its own thread, and relays native tracking, generic AR and
 * frame-pose events back to JavaScript callbacks. init must run first, on the UI thread: it
 * computes camera orientation and display rotation, starts the native engine and installs the
 * view. The view's surfaceCreated callback then marks the engine fully initialized and starts the
 * loop. The loop renders only while renderingPaused is false, which pauseRendererView and
 * resumeRendererView toggle, and it throttles frames to about 30 per second.
 */
package com.lorlevik.thingx.cordova.plugin.vuforia;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.lorlevik.thingx.cordova.plugin.armanagement.TGXAndroidPlatformDelegate;
import com.lorlevik.thingx.cordova.plugin.armanagement.TGXVuforiaManagerNativeInterface;
import com.lorlevik.thingx.cordova.plugin.cordova.TGXCordovaPluginActivity;
import com.lorlevik.thingx.cordova.plugin.core.CrashlyticsWrapper;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXNativeInterface;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;
import com.lorlevik.thingx.cordova.plugin.settings.ToggleableFeature;
import com.lorlevik.thingx.cordova.plugin.tasks.TGXDispatch;
import com.lorlevik.thingx.cordova.plugin.threads.TGXThreadChecker;
import com.lorlevik.thingx.cordova.plugin.threads.TGXThreadLabel;
import com.lorlevik.thingx.cordova.plugin.utils.FramesPerSecondMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import java9.util.concurrent.CompletableFuture;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class TGXPluginEngine {

    private static final TGXLogger log = new TGXLogger(TGXPluginEngine.class);

    private final TGXVuforiaPlugin plugin;
    private final CordovaActivity activity;
    /**
     * Display queried for the current rotation on every frame and on configuration changes.
     */
    private final Display default_display;

    private final TGXNativeInterface nativeInterface;
    private final TGXVuforiaManagerNativeInterface vuforiaManagerNativeInterface;
    private final TGXAndroidPlatformDelegate platformDelegate;
    /**
     * Null when the hosting activity is not a TGXCordovaPluginActivity. The methods that use it
     * check for null first, except the tracking listener, which hands it as is to
     * TGXDispatch.runOnUiThreadIfNotDestroyed.
     */
    private final TGXCordovaPluginActivity pluginActivity;

    public TGXCordovaPluginActivity getPluginActivity() {
        return pluginActivity;
    }

    /**
     * Created once in init and null before that, so the lifecycle and keep-screen-on code guard
     * against null.
     */
    private SurfaceView surfaceView;

    /**
     * Lets init do its setup only once; later calls only re-record the UI thread id. It is read
     * and written without locking.
     */
    private boolean initCalled;
    /**
     * Set after the first surfaceCreated and never cleared. It is volatile so waitUntilFullyInited
     * can skip the lock once it is true.
     */
    private volatile boolean fullyInited;
    /**
     * Recomputed from the resource configuration by updateRotationAndSurfaceSize and passed to
     * native on surface creation, on surface change and on render view updates.
     */
    private boolean isPortrait;

    /**
     * Sensor orientation, in degrees, of the first back-facing camera that reports one. It is 0
     * when no such camera is found or reading fails, and is set once in init.
     */
    private int cameraOrientation;
    /**
     * Display.getRotation constant. renderNR refreshes it every frame and
     * updateRotationAndSurfaceSize refreshes it too.
     */
    private int rotation;

    /**
     * Current JavaScript callbacks for frame pose and AR events; each is replaced only when a
     * different context object arrives.
     */
    private CallbackContext framePoseCallbackContext;
    private CallbackContext arCallbackContext;

    public SurfaceView getGLView() {
        return surfaceView;
    }

    /**
     * Blocks the caller until the first surfaceCreated. After that, the unlocked volatile read
     * returns at once. The loop inside the lock re-checks the flag after spurious wakeups, and an
     * interrupt ends the wait with InterruptedException.
     */
    public void waitUntilFullyInited() throws InterruptedException {
        if (!fullyInited) {
            synchronized (this) {
                while (!fullyInited) {
                    wait();
                }
            }
        }
    }

    /**
     * Sets the flag under the same monitor the waiters use, so a waiter that has just seen false
     * cannot miss the notifyAll.
     */
    private void signalFullyInited() {
        log.d("TGXPluginEngine fully initialized.");
        synchronized (this) {
            fullyInited = true;
            notifyAll();
        }
    }

    /**
     * Does nothing until the native manager reports itself initialized. Otherwise it refreshes
     * rotation and portrait state first, so the portrait flag, the orientation handling and the
     * projection matrix all see the new values.
     */
    private void updateRenderViewNow() {

        if (vuforiaManagerNativeInterface.nativeIsVuforiaInitialized()) {
            log.d("TGXPluginEngine: updateRenderViewNow");
            updateRotationAndSurfaceSize();
            vuforiaManagerNativeInterface.nativeSetPortraitMode(isPortrait);
            nativeInterface.handleOrientationChangeNR();
            nativeInterface.nativeUpdateProjectionMatrix();
        }
    }

    /**
     * 100 ms, which is 100,000,000 ns: the least time allowed between two forced cleanups.
     */
    private static final long NO_GC_INTERVAL_NANOS = TimeUnit.MILLISECONDS.toNanos(100);

    /** Timestamp at which we last tried to force Java memory cleanup in response to native allocation failure */
    private static volatile long lastForcedGcNanos = System.nanoTime() - NO_GC_INTERVAL_NANOS - 1;

    /**
     * Tells the caller whether memory may have been freed after a native allocation failure.
     * Within 100 ms of the last cleanup it returns false at once. Otherwise it takes gcLock and
     * re-checks, so concurrent callers run only one cleanup; a caller that loses the race
     * re-checks with its earlier timestamp, skips cleanup and still returns true. Example: after a
     * cleanup ending at t=0, a call at 50 ms gets false, while a call at 120 ms trims and
     * collects.
     */
    private boolean onNativeNewFailure() {
        long currentNanos = System.nanoTime();
        if (currentNanos - lastForcedGcNanos >= NO_GC_INTERVAL_NANOS) {
            synchronized (gcLock) {
                if (currentNanos - lastForcedGcNanos >= NO_GC_INTERVAL_NANOS) {
                    log.i("Attempting to handle native memory failure by trimming memory and forcing Java GC");
                    // The trim runs on the UI thread, and this thread waits up to 500 ms for it;
                    // on timeout or error it logs and still goes on to GC. When the caller is
                    // already on the UI thread, runOnUiThread runs the task inline, so the wait
                    // returns at once.
                    FutureTask<Object> trimMem = new FutureTask<>(() -> {
                        log.d("onNativeNewFailure: Calling onTrimMemory now...");
                        //noinspection deprecation
                        activity.getApplication().onTrimMemory(Application.TRIM_MEMORY_COMPLETE);
                        log.d("onNativeNewFailure: onTrimMemory complete");
                    }, null);
                    activity.runOnUiThread(trimMem);
                    try {
                        trimMem.get(500, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException | ExecutionException | TimeoutException ex1) {
                        log.e("Attempt to trim memory failed", ex1);
                        TGXUtils.interruptThreadIfAppropriate(ex1);
                    }
                    // Two back-to-back GC requests; each is only a hint to the runtime.
                    System.gc();
                    System.gc();
                    // The timestamp is taken after the cleanup, so the 100 ms window starts when
                    // the work ends rather than when it began.
                    lastForcedGcNanos = System.nanoTime();
                }
                return true;
            }
        } else {
            log.w("Java memory cleanup already recently performed; cannot free up more native memory");
            return false;
        }
    }

    /**
     * Static, like the timestamp, so cleanup is serialized across all engine instances.
     */
    private static final Object gcLock = new Object();

    /**
     * Reports the native message to Crashlytics as a non-fatal exception; nothing is thrown to the
     * caller.
     */
    private void onNativeException(String msg) {
        CrashlyticsWrapper.logException(new TGXUtils.NativeExceptionError(msg));
        log.log(Log.DEBUG, "Logged non-fatal exception to Crashlytics; message: %s", msg);
    }

    /**
     * Starts true, so a newly started loop waits until resumeRendererView. It is volatile because
     * the loop thread reads it without the lock on its fast path.
     */
    private volatile boolean renderingPaused = true;

    /**
     * The flag takes effect at once: the loop thread sees it before its next frame and blocks. For
     * a GLSurfaceView, the render-mode switch is posted to the UI thread instead.
     */
    public void pauseRendererView() {
        log.d("Pausing rendering loop...");
        renderingPaused = true;
        if (surfaceView instanceof GLSurfaceView) {
            activity.runOnUiThread(() -> {
                GLSurfaceView glSurfaceView = (GLSurfaceView) surfaceView;
                glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                FramesPerSecondMonitor.reset();
            });
        }
        updateKeepScreenOn();
    }

    /**
     * Clears the flag before waking the loop, so the woken thread sees false and leaves its wait
     * loop. The else branch, which the SurfaceView built in init takes, notifies the waiting loop
     * thread.
     */
    public void resumeRendererView() {
        log.d("Resuming rendering loop...");
        renderingPaused = false;
        if (surfaceView instanceof GLSurfaceView) {
            activity.runOnUiThread(() -> {
                GLSurfaceView glSurfaceView = (GLSurfaceView) surfaceView;
                glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                FramesPerSecondMonitor.reset();
            });
        } else {
            wakeNewRenderingLoop();
        }
        updateKeepScreenOn();
    }

    /**
     * Keeps the screen on only when three things all hold: the activity is in an experience,
     * rendering is not paused, and native reports at least one tracked target. Example: in an
     * experience and unpaused with zero trackers gives false. It runs on the UI thread because it
     * touches the view, and is called on pause, on resume and on every tracking change.
     */
    public void updateKeepScreenOn() {
        activity.runOnUiThread(() -> {
            if (surfaceView != null) {
                boolean isInExperience = pluginActivity != null && pluginActivity.isInAnExperience();
                boolean paused = renderingPaused;
                int trackersCount = vuforiaManagerNativeInterface.nativeGetTrackedCount();
                boolean keepScreenOn = isInExperience && !paused && (trackersCount > 0);
                log.log(Log.DEBUG, "updateKeepScreenOn: trackersAcquiredCount=%d, isInExperience=%s, " +
                                "renderingPaused=%s; resultingSetting=%s",
                        trackersCount, isInExperience, paused, keepScreenOn);
                surfaceView.setKeepScreenOn(keepScreenOn);
            }
        });
    }

    /**
     * Both methods set the web view background on the UI thread: black covers whatever is drawn
     * behind the web view, and transparent lets it show.
     */
    public void makeWebViewOpaque() {
        activity.runOnUiThread(() -> plugin.getWebView().getView().setBackgroundColor(
                Color.BLACK));
    }

    public void makeWebViewTransparent() {
        activity.runOnUiThread(() -> plugin.getWebView().getView().setBackgroundColor(
                Color.TRANSPARENT));
    }

    /**
     * No-op without a plugin activity; otherwise the lock state is forwarded on the UI thread.
     */
    public void setOrientationLocked(final boolean locked) {
        if (pluginActivity != null) {
            pluginActivity.runOnUiThread(() -> pluginActivity.setOrientationLocked(locked));
        }
    }

    /**
     * Forwards the descriptor string unchanged to the activity on its UI thread; it is ignored
     * when there is no plugin activity.
     */
    public void onSpatialEvent(final String stateDescriptor) {
        if (pluginActivity != null) {
            pluginActivity.runOnUiThread(() -> pluginActivity.updateSpatialState(stateDescriptor));
        }
    }

    /**
     * Public descriptor names for spatial state events.
     */
    public static final String LEAVING_PLACEMENT_MODE_SPATIAL_EVENT = "leaving-placement-mode";
    public static final String ENTERING_RELOCALIZING_SPATIAL_EVENT = "entering-spatial-relocalizing";
    public static final String LEAVING_RELOCALIZING_SPATIAL_EVENT = "leaving-spatial-relocalizing";
    public static final String SURFACE_DETECTING_SPATIAL_EVENT = "surface-detecting";
    public static final String SURFACE_DETECTED_SPATIAL_EVENT = "surface-detected";
    public static final String LEAVING_SPATIAL_MODE_SPATIAL_EVENT = "leaving-spatial-mode";

    /**
     * completeWith maps a future's outcome onto these two arguments.
     */
    @FunctionalInterface
    public interface CompletionCallback {
        /**
         * Performs some action on completion.
         * @param succeeded indicates whether the action completed successfully
         * @param data returned data, if success; error message if failure
         */
        void complete(boolean succeeded, String data);
    }

    @FunctionalInterface
    public interface CompletionCallbackForImage {
        /**
         * Performs some action on completion.
         * @param succeeded indicates whether the action completed successfully
         * @param image the image bytes, if success
         * @param width width of image, if success
         * @param height height of image, if success
         * @param errorMessage the error message, if failure
         */
        void complete(boolean succeeded, byte[] image, int width, int height, String errorMessage);
    }

    /**
     * Receives a three-way result; the private int overload turns a raw ordinal into a Result
     * before calling the public abstract method.
     */
    public static abstract class CancellableCompletionCallback {
        public enum Result {
            FAILED,
            CANCELLED,
            SUCCEEDED;

            /**
             * By declaration order, 0 maps to FAILED, 1 to CANCELLED and 2 to SUCCEEDED, so
             * reordering the constants changes what every ordinal means. Any other value, such as
             * 3 or -1, is logged and yields null, which complete then receives as its result.
             */
            static Result fromOrdinal(int ordinal) {
                try {
                    return Result.values()[ordinal];
                } catch (ArrayIndexOutOfBoundsException ex) {
                    log.e("Invalid result ordinal: " + ordinal, ex);
                    return null;
                }
            }
        }
        private void complete(int resultOrdinal, String data) {
            complete(Result.fromOrdinal(resultOrdinal), data);
        }
        public abstract void complete(Result result, String data);
    }

    /**
     * Registers a one-shot callback on the future; a null listener registers nothing. On failure
     * the data is the throwable's message. On success it is the value's toString, or null when the
     * value is null. The listener runs on the thread that completes the future, or at once if the
     * future is already done.
     */
    public static void completeWith(CompletionCallback completionListener,
                                    CompletableFuture<?> completionStage) {
        if (completionListener != null) {
            completionStage.whenComplete((o, throwable) -> {
                if (throwable != null) {
                    completionListener.complete(/* succeeded= */false, throwable.getMessage());
                } else {
                    completionListener.complete(/* succeeded= */true, Objects.toString(o, null));
                }
            });
        }
    }

    /**
     * Compares by reference, so passing the current context again changes nothing. A new context
     * causes the old one to be deregistered (it is null the first time), and fresh tracking and
     * generic listeners bound to the new context are installed before it is stored.
     */
    public void setupARCallbacks(CallbackContext callbackContext) {
        if (callbackContext != arCallbackContext) {
            TGXUtils.deregisterCallbackContext(arCallbackContext);
            nativeInterface.setTrackingStateListener(getTrackingStateListener(callbackContext));
            nativeInterface.setGenericARListener(getGenericARListener(callbackContext));
            arCallbackContext = callbackContext;
        }
    }

    /**
     * Same replace-on-new-context pattern for frame pose events; a null context or one with an
     * empty callback ID installs a null listener.
     */
    public void setupFramePoseCallback(CallbackContext callbackContext) {
        if (callbackContext != framePoseCallbackContext) {
            TGXUtils.deregisterCallbackContext(framePoseCallbackContext);
            nativeInterface.setFramePoseListener(getFramePoseListener(callbackContext));
            framePoseCallbackContext = callbackContext;
        }
    }

    /**
     * Listener interface for changes to the state of the currently known tracked objects,
     * tracker image frames, or image targets.
     */
    public interface TrackingStateListener {

        /**
         * Called whenever there is new information about the state of a tracked object.
         *
         * @param objectTracked indicates if the object's tracking state has been acquired (true) or lost (false)
         * @param trackerId the object's unique identifier
         * @param videoMode the video mode of the tracked object, if any
         * @param plist additional data pertaining to this tracked object, if any
         */
        void trackingStateEvent(boolean objectTracked, final String trackerId, String videoMode, String plist);
    }

    /**
     * Listener interface for 'generic AR' events that do not necessarily correspond to changes in a tracked object's state.
     */
    public interface GenericARListener {

        /**
         * Called whenever there is a generic AR event.
         *
         * @param eventTypeJSON the event name
         * @param param1 first event parameter
         * @param param2 second event parameter, if any
         * @param param3 third event parameter, if any
         */
        void genericAREvent(String eventTypeJSON, String param1, String param2, String param3);
    }

    /**
     * Listener interface for periodic 3D pose for the current frame for trackerID.
     * Format: position is x y z
     * Format: gaze is x y z from eye to target
     * Format: up is x y z from eye to above your head
     */
    public interface FramePoseListener {

        /**
         * Called at the end of frame rendering for the target tracked by the trackerId
         *
         * @param trackerId the target's unique identifier
         * @param position the object's position in the current coordinate system
         * @param gaze the vector from the position to the target
         * @param up the vector from the position to directly above the position
         */
        void framePoseEvent(String trackerId, float[] position, float[] gaze, float[] up);
    }

    // newRenderingThread is only ever accessed/modified while synchronized on newRenderingLoopLock
    private final Object newRenderingLoopLock = new Object();

    // only ever accessed/modified while synchronized on newRenderingLoopLock
    private Thread newRenderingThread;

    /**
     * Constant true, so NewRenderingLoop always takes the throttled path.
     */
    private static final boolean doThrottling = true;
    private static final double maxFramesPerSecond = 30.44;
    /**
     * floor(1,000,000,000 / 30.44) = 32,851,511 ns, about 32.85 ms per frame.
     */
    private static final long targetRenderNanos = (long) Math.floor(1_000_000_000L / maxFramesPerSecond);
    private static final long NANOS_PER_MILLI = 1_000_000;

    /**
     * Ties the SurfaceView's surface lifecycle to the native renderer and the loop thread, passing
     * the application context with each surface call.
     */
    private final class SurfaceHolderCallback implements SurfaceHolder.Callback2 {

        private final Context appContext;

        SurfaceHolderCallback(Context appContext) {
            this.appContext = appContext;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The frame size at creation, together with camera orientation, rotation, the
            // annotations setting and the portrait flag, sets up native drawing. Only then is the
            // engine marked fully initialized and the loop started, so the loop starts after
            // native has the surface.
            Rect surfaceFrame = holder.getSurfaceFrame();
            log.log(Log.DEBUG, "Surface created; surfaceFrame: %s", surfaceFrame);
            boolean displayAnnotations = TGXSettingsProvider
                    .getProvider().getValue(ToggleableFeature.DISPLAY_ANNOTATIONS);
            nativeInterface.nativeSurfaceCreated(appContext, holder.getSurface(),
                    surfaceFrame.width(), surfaceFrame.height(),
                    cameraOrientation, rotation, displayAnnotations, isPortrait);
            signalFullyInited();
            startNewRenderingLoop();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            log.log(Log.DEBUG, "Surface changed; width=%d; height=%d", width, height);
            // Passes the new size with the current camera orientation, rotation and portrait flag;
            // the loop is not restarted.
            nativeInterface.nativeSurfaceChanged(appContext, holder.getSurface(),
                    width, height,
                    cameraOrientation, rotation, isPortrait);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            log.d("Surface destroyed");
            // The loop is interrupted before native is told the surface is gone.
            // stopNewRenderingLoop does not wait for the thread to finish its current frame.
            stopNewRenderingLoop();
            nativeInterface.nativeSurfaceDestroyed(appContext, holder.getSurface());
        }

        @Override
        public void surfaceRedrawNeeded(SurfaceHolder holder) {
            log.d("surfaceRedrawNeeded called -- rendering frame");
            // Draws one frame on the calling thread, independent of the pause flag and the loop.
            renderNR();
        }
    }

    /**
     * Body of the rendering thread: it renders until interrupted, blocks while paused, and resets
     * the FPS monitor on exit.
     */
    private final class NewRenderingLoop implements Runnable {
        @Override
        public void run() {
            log.d("Rendering loop started");
            if (doThrottling) {
                doThrottledRendering();
            } else {
                doUnthrottledRendering();
            }
            log.d("Rendering loop complete");
            FramesPerSecondMonitor.reset();
        }

        private void doUnthrottledRendering() {
            while (waitUntilUnpaused()) {
                renderNR();
            }
        }

        /**
         * Keeps frames on a fixed 32,851,511 ns grid. Example: a 10 ms frame leaves 22,851,511 ns,
         * so the thread sleeps 22 ms plus 851,511 ns and advances lastRenderNanos by exactly one
         * period, so small oversleeps don't make the schedule drift. A frame over budget skips the
         * sleep and rebases the grid on the current time.
         */
        private void doThrottledRendering() {
            long lastRenderNanos = System.nanoTime();
            while (waitUntilUnpaused()) {
                renderNR();
                long currRenderNanos = System.nanoTime();
                long remainingNanos = targetRenderNanos - (currRenderNanos - lastRenderNanos);
                if (remainingNanos > 0) {
                    try {
                        // Split into whole milliseconds and the remainder, which is below
                        // 1,000,000 and so fits the int nanos argument.
                        Thread.sleep(remainingNanos / NANOS_PER_MILLI,
                                Math.toIntExact(remainingNanos % NANOS_PER_MILLI));
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that the exception cleared, then ends the
                        // loop.
                        Thread.currentThread().interrupt();
                        return;
                    }
                    lastRenderNanos += targetRenderNanos;
                } else {
                    lastRenderNanos = currRenderNanos;
                }
            }
        }

        /**
         * Returns false to end the loop when interrupted; Thread.interrupted also clears the flag.
         * While paused, it waits on newRenderingLoopLock and re-checks renderingPaused after every
         * wakeup, continuing only once the flag is false. The first check skips the lock when
         * already unpaused.
         */
        private boolean waitUntilUnpaused() {
            if (Thread.interrupted()) {
                return false;
            }
            if (renderingPaused) {
                synchronized (newRenderingLoopLock) {
                    while (renderingPaused) {
                        FramesPerSecondMonitor.reset();
                        try {
                            log.d("Rendering loop paused -- waiting...");
                            newRenderingLoopLock.wait();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return false;
                        }
                    }
                }
                log.d("Rendering loop resumed");
            }
            return true;
        }
    }

    /**
     * Hands the view to the plugin activity for display; without a plugin activity, nothing is
     * installed here.
     */
    private void installSurfaceView() {
        if (pluginActivity != null) {
            log.d("Installing SurfaceView");
            pluginActivity.setUIView(surfaceView);
        }
    }

    /**
     * Reads rotation fresh each frame so the native render sees the current display orientation.
     * It is called from the loop thread and from surfaceRedrawNeeded.
     */
    private void renderNR() {
        rotation = default_display.getRotation();
        nativeInterface.nativeRenderNR(cameraOrientation, rotation);
    }

    /**
     * Starts at most one loop thread; a call while one is registered does nothing. The thread is a
     * daemon, so it does not keep the process alive.
     */
    private void startNewRenderingLoop() {
        log.d("Starting rendering loop...");
        synchronized (newRenderingLoopLock) {
            if (newRenderingThread == null) {
                Thread thr = new Thread(new NewRenderingLoop(), "RenderingLoopThread");
                thr.setDaemon(true);
                thr.start();
                newRenderingThread = thr;
            }
        }
    }

    /**
     * Interrupts the thread and forgets it, so a later surfaceCreated starts a fresh one. The old
     * thread exits at its next interrupt check, sleep or wait.
     */
    private void stopNewRenderingLoop() {
        log.d("Stopping rendering loop...");
        synchronized (newRenderingLoopLock) {
            if (newRenderingThread != null) {
                newRenderingThread.interrupt();
                newRenderingThread = null;
            }
        }
    }

    /**
     * The notifyAll under the lock wakes a loop blocked in waitUntilUnpaused. It must follow
     * clearing renderingPaused, or the woken thread goes back to waiting.
     */
    private void wakeNewRenderingLoop() {
        synchronized (newRenderingLoopLock) {
            newRenderingLoopLock.notifyAll();
        }
    }

    /**
     * Each native tracking change is posted through TGXDispatch.runOnUiThreadIfNotDestroyed. The
     * keep-screen-on state is refreshed first. Then the activity gets first refusal: if
     * trackingAcquired or trackingLost returns true, no JavaScript event is sent; otherwise a
     * trackingacquired or trackinglost event goes to the callback.
     */
    private TrackingStateListener getTrackingStateListener(final CallbackContext callbackContext) {
        return (objectTracked, TrkrIdRecogTarget, videoMode, plist) -> {
            TGXCordovaPluginActivity myPluginActivity = getPluginActivity();

            TGXDispatch.runOnUiThreadIfNotDestroyed(myPluginActivity, () -> {
                updateKeepScreenOn();

                if (objectTracked) {
                    // Don't fire an event if the activity handles this target itself
                    if (myPluginActivity.trackingAcquired(TrkrIdRecogTarget)) {
                        return;
                    }
                } else {
                    // Don't fire an event if the activity handles this target itself
                    if (myPluginActivity.trackingLost(TrkrIdRecogTarget)) {
                        return;
                    }
                }

                sendGenericAREvent(callbackContext,
                                   objectTracked ? "trackingacquired" : "trackinglost",
                                   TrkrIdRecogTarget,
                                   videoMode,
                                   plist);
            });
        };
    }

    /**
     * Returns null for a null context or an empty callback ID, so a null listener is installed in
     * that case.
     */
    private GenericARListener getGenericARListener(final CallbackContext callbackContext) {
        if ((callbackContext != null) && !callbackContext.getCallbackId().isEmpty()) {
            return (eventTypeJSON, param1, param2, param3) ->
                    sendGenericAREvent(callbackContext, eventTypeJSON, param1, param2, param3);
        } else {
            return null;
        }
    }

    /**
     * Packs the event as a list of OK results: the event name and param1 always, param2 and param3
     * only when non-empty. Example: trackinglost with param1 t1, an empty param2 and a non-empty
     * param3 gives three entries, so param3 lands in the third slot where param2 would otherwise
     * be. Keeping the callback lets the same JavaScript callback receive later events.
     */
    private static void sendGenericAREvent(CallbackContext callbackContext,
                                           String eventTypeJSON,
                                           String param1,
                                           String param2,
                                           String param3) {
        if (callbackContext != null && !callbackContext.getCallbackId().isEmpty()) {
            ArrayList<PluginResult> returnValues = new ArrayList<>();
            PluginResult result = new PluginResult(PluginResult.Status.OK, eventTypeJSON);
            returnValues.add(result);
            result = new PluginResult(PluginResult.Status.OK, param1);
            returnValues.add(result);
            if ((param2 != null) && !param2.isEmpty()) {
                result = new PluginResult(PluginResult.Status.OK, param2);
                returnValues.add(result);
            }
            if ((param3 != null) && !param3.isEmpty()) {
                result = new PluginResult(PluginResult.Status.OK, param3);
                returnValues.add(result);
            }

            result = new PluginResult(PluginResult.Status.OK, returnValues);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        }
    }

    /**
     * Sends the tracker ID, then position, gaze and up, each float array wrapped in a JSONArray,
     * as one kept callback result per event. If wrapping throws, the error is logged and that pose
     * is dropped; a null context or empty callback ID yields a null listener.
     */
    private FramePoseListener getFramePoseListener(CallbackContext callbackContext) {
        if ((callbackContext != null) && !callbackContext.getCallbackId().isEmpty()) {
            return (targetId, targetPosition, targetGaze, targetUp) -> {
                try {
                    List<PluginResult> returnValues = Arrays.asList(new PluginResult(PluginResult.Status.OK, targetId),
                            new PluginResult(PluginResult.Status.OK, new JSONArray(targetPosition)),
                            new PluginResult(PluginResult.Status.OK, new JSONArray(targetGaze)),
                            new PluginResult(PluginResult.Status.OK, new JSONArray(targetUp)));
                    PluginResult result = new PluginResult(PluginResult.Status.OK, returnValues);
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                } catch (JSONException ex) {
                    log.e("Cannot parse frame pose event data", ex);
                }
            };
        } else {
            return null;
        }
    }

    /**
     * Asserts the main UI thread, closes the native engine, then requests GC.
     */
    public void onDestroy() {
        TGXThreadChecker.assertThread(TGXThreadLabel.MAIN_UI_THREAD, TGXThreadChecker.nativeGetThreadId());
        log.d("TGXPluginEngine: onDestroy begin");

        nativeInterface.nativeCloseEngine();

        System.gc();
        log.d("TGXPluginEngine: onDestroy end");
    }

    /**
     * The native manager resumes first, then the view becomes visible again; a GLSurfaceView also
     * gets its own onResume.
     */
    public void onResume() {
        TGXThreadChecker.assertThread(TGXThreadLabel.MAIN_UI_THREAD, TGXThreadChecker.nativeGetThreadId());
        log.d("TGXPluginEngine: onResume begin");

        vuforiaManagerNativeInterface.resumeIfNeeded();

        if (surfaceView != null) {
            surfaceView.setVisibility(View.VISIBLE);
            if (surfaceView instanceof GLSurfaceView) {
                ((GLSurfaceView)surfaceView).onResume();
            }
        }

        log.d("TGXPluginEngine: onResume end");
    }

    /**
     * Reverses onResume's order: the view is hidden first, with a GLSurfaceView told to keep its
     * EGL context across the pause, and only then is the native manager paused.
     */
    public void onPause() {
        TGXThreadChecker.assertThread(TGXThreadLabel.MAIN_UI_THREAD, TGXThreadChecker.nativeGetThreadId());
        log.d("TGXPluginEngine: onPause begin");

        if (surfaceView != null) {
            surfaceView.setVisibility(View.INVISIBLE);
            if (surfaceView instanceof GLSurfaceView) {
                GLSurfaceView glSurfaceView = (GLSurfaceView) surfaceView;
                glSurfaceView.setPreserveEGLContextOnPause(true);
                glSurfaceView.onPause();
            }
        }

        vuforiaManagerNativeInterface.nativePauseIfNeeded();

        log.d("TGXPluginEngine: onPause end");
    }

    /**
     * onStop and onStart only check the thread and log.
     */
    public void onStop() {
        TGXThreadChecker.assertThread(TGXThreadLabel.MAIN_UI_THREAD, TGXThreadChecker.nativeGetThreadId());
        log.d("TGXPluginEngine: onStop start");
        log.d("TGXPluginEngine: onStop end");
    }

    public void onStart() {
        TGXThreadChecker.assertThread(TGXThreadLabel.MAIN_UI_THREAD, TGXThreadChecker.nativeGetThreadId());
        log.d("TGXPluginEngine: onStart start");
        log.d("TGXPluginEngine: onStart end");
    }

    /**
     * Updates rotation and portrait state even before native is initialized. updateRenderViewNow
     * then repeats that update and pushes it to native only once native reports itself
     * initialized.
     */
    public void onConfigurationChanged(Configuration new_config) {
        TGXThreadChecker.assertThread(TGXThreadLabel.MAIN_UI_THREAD, TGXThreadChecker.nativeGetThreadId());
        log.d("TGXPluginEngine: onConfigurationChanged");

        updateRotationAndSurfaceSize();
        updateRenderViewNow();
    }

    /**
     * Scans camera IDs in list order and takes the sensor orientation of the first back-facing
     * camera that reports one. A camera whose characteristics throw is logged and skipped. A
     * missing CameraManager or a failure to list cameras leaves the value at 0.
     */
    private void determineCameraOrientation() {
        cameraOrientation = 0;
        CameraManager cameraManager = (CameraManager)activity.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            log.e("Failed to obtain CameraManager");
        } else {
            try {
                String[] cameraIDs = cameraManager.getCameraIdList();
                for (String id : cameraIDs) {
                    try {
                        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                        if ((facing != null) && (facing == CameraCharacteristics.LENS_FACING_BACK)) {
                            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                            if (orientation != null) {
                                log.log(Log.DEBUG, "Orientation for camera ID %s: %d", id, orientation);
                                cameraOrientation = orientation;
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        log.log(Log.ERROR, ex, "exception reading characteristics for camera ID %s", id);
                    }
                }
            } catch (Exception ex) {
                log.e("exception reading list of cameras", ex);
            }
        }
    }

    /**
     * Refreshes rotation, passes it with cameraOrientation to native, and recomputes isPortrait
     * from the current resource configuration; it sets no surface size itself.
     */
    private void updateRotationAndSurfaceSize() {
        rotation = default_display.getRotation();
        nativeInterface.setCameraParamsNR(cameraOrientation, rotation);
        isPortrait = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Resolves the activity, the default display and both native interfaces from the plugin, and
     * registers itself with the activity when that is a TGXCordovaPluginActivity. Native engine
     * setup waits for init.
     */
    public TGXPluginEngine(TGXVuforiaPlugin plugin_instance) {
        plugin = plugin_instance;

        activity = (CordovaActivity) plugin.cordova.getActivity();
        WindowManager wm = (WindowManager) activity.getWindowManager();
        default_display = wm.getDefaultDisplay();

        nativeInterface = plugin.getNativeInterface();
        vuforiaManagerNativeInterface = plugin.getVuforiaManagerNativeInterface();
        platformDelegate = new TGXAndroidPlatformDelegate(activity, this);
        if (activity instanceof TGXCordovaPluginActivity) {
            pluginActivity = (TGXCordovaPluginActivity) activity;
            pluginActivity.setPluginEngine(this);
        } else {
            pluginActivity = null;
        }
    }

    public TGXNativeInterface getNativeInterface() {
        return nativeInterface;
    }

    public TGXVuforiaManagerNativeInterface getVuforiaManagerNativeInterface() {
        return vuforiaManagerNativeInterface;
    }

    public TGXVuforiaPlugin getPlugin() {
        return plugin;
    }

    /**
     * Records the current thread as the main UI thread on every call, and the lifecycle methods
     * later assert against it; the rest runs only on the first call.
     */
    public void init() {
        TGXThreadChecker.addThreadInfo(TGXThreadLabel.MAIN_UI_THREAD, TGXThreadChecker.nativeGetThreadId(), Thread.currentThread().getName());

        if (!initCalled) {
            initCalled = true;

            // Camera orientation and rotation are computed and sent to native before
            // nativeInitEngine, so the camera parameters are set when the engine starts.
            determineCameraOrientation();
            updateRotationAndSurfaceSize();

            nativeInterface.nativeInitEngine(this, platformDelegate);

            vuforiaManagerNativeInterface.nativeSetPortraitMode(isPortrait);

            updateRotationAndSurfaceSize();

            // SurfaceView subclass that resets the FPS monitor whenever its window visibility
            // changes.
            surfaceView = new SurfaceView(activity) {
                @Override
                protected void onWindowVisibilityChanged(int visibility) {
                    super.onWindowVisibilityChanged(visibility);
                    FramesPerSecondMonitor.reset();
                }
            };
            // The holder callback is added before the view is installed, so it is registered
            // before the first surfaceCreated can arrive.
            SurfaceHolderCallback holderCallback = new SurfaceHolderCallback(activity.getApplicationContext());
            surfaceView.getHolder().addCallback(holderCallback);
            installSurfaceView();
        }
    }
}
