/*
 * Runs one named plugin call. execute turns the raw JSON argument string into typed values through
 * the constant's Param list, then runs the constant's Body with a Call that holds those values,
 * the plugin and the answer channel. Bodies read arguments by position through Call's typed
 * accessors and call into the native interfaces. They answer either directly with ok or fail, or
 * by handing native code a callback that Call builds. Every answer path goes through one
 * AtomicBoolean, so whichever of body, callback or exception handler answers first wins. Error
 * answers are JSON objects that carry an error code.
 */
package com.lorlevik.thingx.cordova.plugin.core;

import android.graphics.Point;
import android.util.Log;

import com.lorlevik.thingx.cordova.plugin.armanagement.TGXInitHandler;
import com.lorlevik.thingx.cordova.plugin.armanagement.TGXTrackerDataLoadHandler;
import com.lorlevik.thingx.cordova.plugin.armanagement.TGXVuforiaManagerNativeInterface;
import com.lorlevik.thingx.cordova.plugin.armanagement.TGXVuforiaManagerNativeInterface.TrackerDataLoadItem;
import com.lorlevik.thingx.cordova.plugin.armanagement.TGXVuforiaManagerNativeInterface.TrackerDataLoadResult;
import com.lorlevik.thingx.cordova.plugin.cordova.TGXCordovaPluginActivity;
import com.lorlevik.thingx.cordova.plugin.tasks.TGXDispatch;
import com.lorlevik.thingx.cordova.plugin.utils.ErrorConstants;
import com.lorlevik.thingx.cordova.plugin.utils.InterruptDelayingThreadFactory;
import com.lorlevik.thingx.cordova.plugin.vuforia.Config;
import com.lorlevik.thingx.cordova.plugin.vuforia.TGXPluginEngine;
import com.lorlevik.thingx.cordova.plugin.vuforia.TGXVuforiaPlugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import java9.util.concurrent.CompletableFuture;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The actions of the AR plugin. Each constant's name is the action name that JavaScript passes to
 * cordova.exec, and each action calls one native entry point. Arguments are a JSON array in the
 * order of the native method's parameters (callback and plugin left out); missing or null
 * optional arguments take the default of their {@link Param}.
 * <p>
 * Actions run one at a time on the plugin's command thread. An action answers once, either at once
 * or from the native completion callback, except the ones that register a callback context for
 * later events.
 */
public enum TGXAction {

    // AR life cycle

    /** nativeInitialize; TGXInitHandler then sets the clip planes and answers, or reports the error. */
    initialize(c -> {
        // A non-negative result code counts as success, and the code goes to the handler either
        // way. Arguments 4 and 5 are not passed to nativeInitialize; they reach only the handler.
        int resultCode = c.vuforia().nativeInitialize(c.s(0), c.b(1), c.b(2), c.i(3));
        new TGXInitHandler(c.engine(), c.context, c.f(4), c.f(5)).process(resultCode >= 0, resultCode);
    }, opt("sdkKey", Config.VUFORIA_KEY), opt("startScanningLater", false), opt("overlayAPIEnabled", false),
            opt("vuforiaTGXVersion", 0),
            opt("near", Converters.DEFAULT_NEAR_CLIP_PLANE), opt("far", Converters.DEFAULT_FAR_CLIP_PLANE)),
    /** The marker set is a JSON array of {src, size}; the result is handled on the UI thread. */
    loadTrackerDataAndActivate(c -> {
        // Argument 1 is the marker set and argument 0 the SDK key, so items are built before the
        // native call.
        TrackerDataLoadItem[] items = TGXVuforiaManagerNativeInterface.createTrackerDataLoadItemsFromMarkerSetString(c.s(1));
        TrackerDataLoadResult[] results = c.vuforia().nativeLoadTrackerDataAndActivate(c.s(0), items);
        // A null result array is answered at once. Otherwise the answer comes later from the load
        // handler on the UI thread.
        if (results == null) {
            c.fail("Unable to load tracker dataset!");
        } else {
            // The activity is fetched on the command thread and captured, so the UI-thread lambda
            // uses the same instance.
            TGXCordovaPluginActivity activity = c.activity();
            TGXDispatch.runOnUiThreadIfNotDestroyed(activity, () ->
                    new TGXTrackerDataLoadHandler().process(activity, items, results, c.engine(), c.context));
        }
    }, opt("sdkKey", Config.VUFORIA_KEY), req("markerSet", String.class)),
    cleanUpAndPause(c -> { c.vuforia().nativeCleanUpAndPauseIfNeeded(); c.ok(); }),
    cleanUpAndContinue(c -> { c.vuforia().nativeCleanUpAndContinue(); c.ok(); }),
    getTracked(c -> {
        // Native code may return null, which is answered as an empty JSON array rather than
        // failing.
        String[] tracked = c.vuforia().nativeGetTracked();
        c.ok(new JSONArray(Arrays.asList(tracked != null ? tracked : new String[0])));
    }),
    /**
     * Answers a bare boolean directly, without the caching done by the activity's method of the
     * same name.
     */
    isSpatialTrackingSupported(c -> c.ok(c.vuforia().nativeIsSpatialTrackingSupported())),
    getVuforiaVersion(c -> c.ok(c.ni().nativeGetVuforiaVersion())),
    /**
     * Both planes are optional, so an empty argument string sets the default near and far planes.
     */
    setClipPlanes(c -> { c.ni().nativeSetClipPlanes(c.f(0), c.f(1)); c.ok(); },
            opt("near", Converters.DEFAULT_NEAR_CLIP_PLANE), opt("far", Converters.DEFAULT_FAR_CLIP_PLANE)),

    // Scene graph

    addTracker(c -> c.started(c.ni().addTracker(c.callback(), c.s(0))), req("trackerName", String.class)),
    /**
     * Here parent is the last argument and defaults to an empty string, as in most scene graph
     * actions.
     */
    addGroup(c -> c.started(c.ni().addGroup(c.callback(), c.s(0), c.s(1), c.b(2), c.s(3))),
            req("trackerName", String.class), req("name", String.class), opt("isMarker", false), opt("parent", "")),
    /**
     * Each geometry array is followed by its count argument. The optional pairs default to an
     * empty array with a count of 0.
     */
    add3DObject(c -> c.started(c.ni().add3DObject(c.plugin, c.callback(), c.s(0), c.s(1), c.fa(2), c.i(3),
                    c.fa(4), c.i(5), c.fa(6), c.i(7), c.ia(8), c.i(9), c.fa(10), c.s(11), c.s(12))),
            req("trackerName", String.class), req("name", String.class),
            req("geometryVertex", float[].class), req("nbGeometryVertex", Integer.class),
            opt("geometryNormal", Converters.EMPTY_FLOAT_ARRAY), opt("nbGeometryNormal", 0),
            opt("geometryTexcoord", Converters.EMPTY_FLOAT_ARRAY), opt("nbGeometryTexcoord", 0),
            opt("geometryIndex", Converters.EMPTY_INT_ARRAY), opt("nbGeometryIndex", 0),
            opt("colors", Converters.EMPTY_FLOAT_ARRAY), opt("texture", ""), opt("parent", "")),
    /**
     * Unlike most scene graph actions, parent is argument 3 here, before the pixel sizes. Argument
     * 6 is read as an int and argument 7 as a float, matching their defaults.
     */
    add3DImage(c -> c.started(c.ni().add3DImage(c.plugin, c.callback(), c.s(0), c.s(1), c.s(2), c.s(3),
                    c.f(4), c.f(5), c.i(6), c.f(7), c.f(8), c.i(9))),
            req("trackerName", String.class), req("name", String.class), req("imagePath", String.class), opt("parent", ""),
            req("fullHeightPixel", Float.class), req("fullWidthPixel", Float.class),
            opt("nbAnchorPixelX", 0), opt("nbAnchorPixelY", Converters.floatZero),
            req("spaceUnitPerPixel", Float.class), opt("isShadow", 0)),
    addMarker(c -> c.started(c.ni().addMarker(c.callback(), c.s(0), c.s(1), c.s(2), c.s(3))),
            req("trackerName", String.class), req("name", String.class), req("imagePath", String.class), opt("parent", "")),
    /**
     * The cancellable callback answers a cancelled load with LOAD_CANCELED_NODE_RETAINED instead
     * of a plain failure.
     */
    addPVS(c -> c.started(c.ni().addPVS(c.cancellableCallback(), c.s(0), c.s(1), c.s(2), c.b(3), c.s(4))),
            req("trackerName", String.class), req("name", String.class), req("modelID", String.class),
            opt("shadow", false), opt("parent", "")),
    /**
     * Argument 0 is named "tracker" here; the name only appears in argument error messages.
     */
    append3DObject(c -> c.started(c.ni().append3DObject(c.callback(), c.s(0), c.s(1), c.ia(2), c.i(3), c.fa(4))),
            req("tracker", String.class), req("name", String.class), req("geometryIndex", int[].class),
            req("nbGeometryIndex", Integer.class), req("geometryVertex", float[].class)),
    setVertices(c -> c.started(c.ni().setVertices(c.callback(), c.s(0), c.fa(1), c.i(2))),
            req("nodePath", String.class), req("geometryVertex", float[].class), req("nbGeometryVertex", Integer.class)),
    setTexture(c -> c.started(c.ni().setTexture(c.plugin, c.callback(), c.s(0), c.s(1))),
            req("nodePath", String.class), req("texture", String.class)),
    /**
     * Argument 4 is a free float array of parameters that defaults to empty.
     */
    addLeaderLine(c -> c.started(c.ni().addLeaderLine(c.plugin, c.callback(), c.s(0), c.s(1), c.fa(2), c.i(3),
                    c.fa(4), c.s(5), c.i(6), c.f(7), c.f(8), c.s(9))),
            req("trackerName", String.class), req("name", String.class),
            req("geometryVertex", float[].class), req("nbGeometryVertex", Integer.class),
            opt("parameter", Converters.EMPTY_FLOAT_ARRAY), opt("texture", ""), opt("nbScreenCoord", 0),
            opt("pointSize", Converters.floatOne), opt("lineWidth", Converters.floatOne), opt("parent", "")),
    /**
     * color(13) yields a Color whose rgba array is passed as one argument. wind defaults to three
     * zeros.
     */
    addEmitter(c -> c.started(c.ni().addEmitter(c.plugin, c.callback(), c.s(0), c.s(1), c.i(2), c.f(3), c.f(4),
                    c.f(5), c.f(6), c.f(7), c.f(8), c.f(9), c.f(10), c.fa(11), c.b(12), c.color(13).rgba, c.s(14), c.s(15))),
            req("trackerName", String.class), req("name", String.class), req("numParticles", Integer.class),
            req("sourceRadius", Float.class), req("speed", Float.class), req("decay", Float.class),
            req("gravity", Float.class), req("angle", Float.class), req("size", Float.class),
            req("mass", Float.class), req("genRate", Float.class),
            opt("wind", Converters.ZERO_FLOAT_ARRAY_3), opt("particlesAreLocal", false),
            opt("color", Converters.Color.BLACK), opt("texture", ""), opt("parent", "")),
    loadPVI(c -> c.started(c.ni().loadPVI(c.callback(), c.s(0), c.s(1))),
            req("modelID", String.class), req("url", String.class)),
    loadViewState(c -> c.started(c.ni().loadViewState(c.callback(), c.s(0), c.i(1))),
            req("modelID", String.class), req("viewIndex", Integer.class)),
    /**
     * initAtom takes no callback; its boolean result is the answer. properties defaults to the
     * string of an empty JSON object.
     */
    initAtom(c -> c.done(c.ni().initAtom(c.s(0), c.s(1))), req("atomName", String.class), opt("properties", "{}")),
    configureAtom(c -> c.done(c.ni().configureAtom(c.s(0), c.s(1))),
            req("atomName", String.class), opt("configuration", "{}")),
    startAtom(c -> c.done(c.ni().startAtom(c.s(0))), req("atomName", String.class)),
    stopAtom(c -> c.done(c.ni().stopAtom(c.s(0))), req("atomName", String.class)),
    /** The position is in web view pixels and is mapped onto the AR view first. */
    userPick(c -> {
        // The pick is converted before native code is called, so an unmappable position never
        // reaches userPick.
        Point pick = c.activity().convertWebViewPickToGLView(c.i(0), c.i(1));
        if (pick == null) {
            c.fail("Pick position cannot be mapped onto the AR view");
        } else {
            c.started(c.ni().userPick(c.callback(), pick.x, pick.y));
        }
    }, req("x", Integer.class), req("y", Integer.class)),
    /**
     * Like addPVS, a cancelled model load keeps its node and gets its own error code.
     */
    setModelURL(c -> c.started(c.ni().setModelURL(c.cancellableCallback(), c.s(0), c.s(1))),
            req("modelID", String.class), req("url", String.class)),
    /**
     * includeUi defaults to false. The image callback answers with bytes plus dimensions.
     */
    takeScreenshot(c -> c.started(c.ni().takeScreenshot(c.imageCallback(), c.b(0))), opt("includeUi", false)),
    /**
     * Takes no arguments; the callback answers once the native side reports back.
     */
    startBatch(c -> c.started(c.ni().startBatch(c.callback()))),
    executeBatch(c -> c.started(c.ni().executeBatch(c.callback()))),
    /**
     * These resets answer from their boolean result, without a callback.
     */
    resetObjectTracking(c -> c.done(c.ni().resetObjectTracking())),
    resetAreaTracking(c -> c.done(c.ni().resetAreaTracking())),
    resetSpatialTracking(c -> c.done(c.ni().resetSpatialTracking())),
    exitSpatialPlacementMode(c -> c.done(c.ni().exitSpatialPlacementMode())),
    /** The colour is an "rgba(r, g, b, a)" string or an array of 0..1 values. */
    setColor(c -> {
        // The four components go to native code separately, as red, green, blue and alpha in that
        // order.
        float[] rgba = c.color(1).rgba;
        c.started(c.ni().setColor(c.callback(), c.s(0), rgba[0], rgba[1], rgba[2], rgba[3]));
    }, req("nodePath", String.class), opt("color", Converters.Color.BLACK)),
    unsetColor(c -> c.started(c.ni().unsetColor(c.callback(), c.s(0))), req("nodePath", String.class)),
    /**
     * Every property but nodePath is optional, so a call with only a node path sets the listed
     * defaults, for example visible true and castShadows false.
     */
    setProperties(c -> c.started(c.ni().setProperties(c.callback(), c.s(0), c.f(1), c.f(2), c.b(3), c.b(4),
                    c.b(5), c.b(6), c.b(7), c.b(8), c.s(9))),
            req("nodePath", String.class), opt("scaleX", Converters.floatOne), opt("scaleY", Converters.floatOne),
            opt("visible", true), opt("enabled", true), opt("selectable", true), opt("pickable", true),
            opt("castShadows", false), opt("receiveShadows", false), opt("label", "")),
    setCameraLocked(c -> c.started(c.ni().setCameraLocked(c.callback(), c.b(0))), req("cameraLocked", Boolean.class)),
    setDropShadow(c -> c.started(c.ni().setDropShadow(c.callback(), c.b(0))), req("dropShadows", Boolean.class)),
    getAllPropertyValues(c -> c.started(c.ni().getAllPropertyValues(c.callback(), c.s(0))), opt("parentNodePath", "")),
    setShader(c -> c.started(c.ni().setShader(c.callback(), c.s(0), c.s(1), c.s(2))),
            req("nodePath", String.class), req("v", String.class), req("f", String.class)),
    gotoStep(c -> c.started(c.ni().gotoStep(c.callback(), c.s(0), c.i(1), c.s(2))),
            req("modelID", String.class), req("stepIndex", Integer.class), opt("stepName", "")),
    playStep(c -> c.started(c.ni().playStep(c.callback(), c.s(0), c.i(1))),
            req("viewID", String.class), req("viewIndex", Integer.class)),
    /**
     * recursive defaults to true.
     */
    removeNode(c -> c.started(c.ni().removeNode(c.callback(), c.s(0), c.b(1))),
            req("nodePath", String.class), opt("recursive", true)),
    insertGroupNode(c -> c.started(c.ni().insertGroupNode(c.callback(), c.s(0), c.s(1))),
            req("nodePath", String.class), req("newNodePath", String.class)),
    setScale(c -> c.started(c.ni().setScale(c.callback(), c.s(0), c.f(1), c.f(2), c.f(3))), req("nodePath", String.class),
            opt("scaleX", Converters.floatOne), opt("scaleY", Converters.floatOne), opt("scaleZ", Converters.floatOne)),
    setRotation(c -> c.started(c.ni().setRotation(c.callback(), c.s(0), c.f(1), c.f(2), c.f(3))), req("nodePath", String.class),
            opt("rotX", Converters.floatZero), opt("rotY", Converters.floatZero), opt("rotZ", Converters.floatZero)),
    setTranslation(c -> c.started(c.ni().setTranslation(c.callback(), c.s(0), c.f(1), c.f(2), c.f(3))),
            req("nodePath", String.class), opt("translationX", Converters.floatZero),
            opt("translationY", Converters.floatZero), opt("translationZ", Converters.floatZero)),
    resetGestureTransforms(c -> c.started(c.ni().resetGestureTransforms(c.callback()))),

    // AR events: the callback context stays registered and gets every later event

    setupARCallbacks(c -> c.engine().setupARCallbacks(c.callbackContext)),
    /**
     * The caller's own context is passed, not the logging wrapper, and no ok is sent. The answered
     * flag is never set, so the engine can send every later event through it.
     */
    setupFramePoseCallback(c -> c.engine().setupFramePoseCallback(c.callbackContext)),

    // View

    makeWebViewOpaque(c -> { c.engine().makeWebViewOpaque(); c.ok(); }),
    /**
     * The answer is sent right after the engine call returns.
     */
    makeWebViewTransparent(c -> { c.engine().makeWebViewTransparent(); c.ok(); }),
    pauseRendererView(c -> { c.engine().pauseRendererView(); c.ok(); }),
    resumeRendererView(c -> { c.engine().resumeRendererView(); c.ok(); }),
    setOrientationLocked(c -> { c.engine().setOrientationLocked(c.b(0)); c.ok(); }, req("locked", Boolean.class)),

    // Gestures

    /** gestureName is enableTranslate, enableRotate or enableScale. */
    setGestureEnabled(c -> { c.plugin.getGestureListener().setGestureEnabled(c.s(0), c.s(1), c.b(2)); c.ok(); },
            req("nodeName", String.class), req("gestureName", String.class), opt("enabled", true)),
    /**
     * With no arguments, enabled defaults to true.
     */
    setAllowNextGesture(c -> { c.plugin.getGestureListener().setAllowNextGesture(c.b(0)); c.ok(); }, opt("enabled", true)),
    resetGestures(c -> { c.plugin.getGestureListener().resetGestures(); c.ok(); }),

    // Camera frames: the scanner answers with a JPEG or the decoded text

    addNextCameraFrameCallback(c -> c.activity().getCameraFrameScanner().addNextCameraFrameCallback(c.context)),
    /**
     * The scanner gets the logging context and answers by itself; Call sends nothing.
     */
    scanForNextBarCode(c -> c.activity().getCameraFrameScanner().scanForNextBarCode(c.context)),

    // Speech

    /** The locale is a BCP 47 language tag; empty speaks in the default locale. */
    speak(c -> c.complete(c.activity().getSpeaker().speak(c.s(0), c.locale(1))),
            req("textToSpeak", String.class), opt("locale", "")),
    /**
     * complete answers once the speaker's future finishes, which may be after execute has
     * returned.
     */
    stopSpeaking(c -> c.complete(c.activity().getSpeaker().stopSpeaking()));

    private static final TGXLogger log = new TGXLogger(TGXAction.class);

    /**
     * Lookup by exact constant name, so "Initialize" finds nothing.
     */
    private static final Map<String, TGXAction> nameToActionMap;
    static {
        TGXAction[] actions = values();
        // Twice the count at load factor 0.5 holds all constants without a rehash.
        nameToActionMap = new HashMap<>(actions.length * 2, 0.5f);
        for (TGXAction action : actions) {
            nameToActionMap.put(action.name(), action);
        }
    }

    /**
     * Run once per call after all arguments have parsed.
     */
    private final Body body;
    /**
     * Positional: params[i] describes JSON element i. Elements past the last param are ignored.
     */
    private final Param[] params;

    TGXAction(Body body, Param... params) {
        this.body = body;
        this.params = params;
    }

    /**
     * Returns the action with exactly this name, or null if there is none.
     */
    public static TGXAction getAction(String name) {
        // An unknown name gives null, so the caller must check before calling execute.
        return nameToActionMap.get(name);
    }

    /**
     * Parses the arguments and runs the action on the calling thread. Interrupts are held back
     * while it runs, so a reset lets a native call finish. Argument errors and failures are sent to
     * the callback context as error objects with the keys of {@link ErrorConstants}.
     */
    public void execute(TGXVuforiaPlugin plugin, String rawArgs, CallbackContext callbackContext) {
        TGXUtils.logActionStart(log, name(), callbackContext, rawArgs);
        // Every answer and its arguments go through this wrapper, which reports each callback call
        // to logCallbackCall.
        TGXUtils.CallbackContextWithListener context = new TGXUtils.CallbackContextWithListener(plugin.getWebView(),
                name(), callbackContext, rawArgs, TGXAction::logCallbackCall);
        // The Call is built before parsing, so argument errors can be answered through it.
        Call call = new Call(this, plugin, callbackContext, context);

        JSONArray args;
        try {
            // Null or empty input is read as an empty array. An action whose params are all
            // optional then runs on defaults, for example setAllowNextGesture with enabled true.
            args = new JSONArray((rawArgs == null || rawArgs.isEmpty()) ? "[]" : rawArgs);
        } catch (JSONException e) {
            // Malformed JSON gets a PLUGIN_API_ARGUMENTS_ERROR answer, and the body never runs.
            call.failArguments("Arguments are not a JSON array: " + rawArgs, e);
            return;
        }
        // values has exactly one slot per param, whatever the JSON array's length.
        call.values = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            try {
                // JSONArray.opt returns null past the end of the array, so trailing missing
                // arguments reach parse as null.
                call.values[i] = params[i].parse(args.opt(i));
            } catch (Param.IllegalValueException e) {
                // Locale.ROOT keeps the number in ASCII digits. A missing required name for
                // addGroup gives "Illegal value for argument 1 (name) of addGroup: null".
                call.failArguments(String.format(Locale.ROOT, "Illegal value for argument %d (%s) of %s: %s",
                        i, params[i].name, name(), args.opt(i)), e);
                // Parsing stops at the first bad argument; later arguments are not checked.
                return;
            }
        }

        // The interrupt control is closed when the body returns or throws. Work that finishes
        // later in a native callback is not covered.
        try (InterruptDelayingThreadFactory.InterruptControl ignored = InterruptDelayingThreadFactory.delayInterrupts(this)) {
            body.run(call);
        } catch (Exception | LinkageError e) {
            // LinkageError is caught too, so a native method that cannot be linked, such as one
            // raising UnsatisfiedLinkError, is answered as an error instead of escaping execute.
            log.log(Log.ERROR, e, "Action %s failed", name());
            // If the body had already answered, the answered flag drops this error, and the
            // exception is only logged.
            call.failWith(e);
        }
    }

    /**
     * Passed to the wrapper context, which calls it for each callback method used.
     */
    private static void logCallbackCall(String action, String methodName, Object args, PluginResult pluginResult, Throwable throwable) {
        TGXUtils.logCallbackCall(log, action, methodName, args, pluginResult, throwable);
    }

    private static Param req(String name, Class<?> type) {
        // A null default makes a missing value convert to null, which parse rejects.
        return new Param(name, type, null, true);
    }

    private static Param opt(String name, Object defaultValue) {
        // The default fixes the type: opt("nbGeometryNormal", 0) expects an Integer, and a null
        // default would throw here while the enum is initialized.
        return new Param(name, defaultValue.getClass(), defaultValue, false);
    }

    @FunctionalInterface
    private interface Body {
        /**
         * Bodies may throw checked exceptions; execute catches them and answers with failWith.
         */
        void run(Call call) throws Exception;
    }

    /**
     * One positional argument of an action: its name for error messages, its type, and the value
     * used when it is missing or null. A required argument has no such value.
     */
    public static final class Param {

        private final String name;
        private final Class<?> type;
        private final Object defaultValue;
        private final boolean required;

        private Param(String name, Class<?> type, Object defaultValue, boolean required) {
            this.name = name;
            this.type = type;
            this.defaultValue = defaultValue;
            this.required = required;
        }

        Object parse(Object value) throws IllegalValueException {
            // Conversion gets the default as well as the type, so a missing optional value can
            // come back as the default.
            Object result = Converters.convertToCorrectType(value, defaultValue, type);
            // Only required arguments are checked for null; for an optional one the converter's
            // result is used as it is.
            if (required && result == null) {
                throw new IllegalValueException();
            }
            return result;
        }

        /**
         * An argument value that cannot be converted to the argument's type.
         */
        public static class IllegalValueException extends Exception {

            public IllegalValueException() {
                super();
            }

            public IllegalValueException(Throwable cause) {
                super(cause);
            }
        }
    }

    /**
     * The state of one action run: the parsed arguments, the plugin's parts, and the one answer to
     * JavaScript. Only the first answer sent through it counts; later ones are dropped.
     */
    private static final class Call {

        final TGXAction action;
        final TGXVuforiaPlugin plugin;
        /** The caller's own context, for callbacks that stay registered. */
        final CallbackContext callbackContext;
        /** The logging context that every answer goes through. */
        final TGXUtils.CallbackContextWithListener context;
        /**
         * Shared between the command thread and native callback threads.
         */
        final AtomicBoolean answered = new AtomicBoolean();
        /**
         * Filled by execute before the body runs. Index i holds argument i, already converted to
         * its Param type.
         */
        Object[] values;

        Call(TGXAction action, TGXVuforiaPlugin plugin, CallbackContext callbackContext,
             TGXUtils.CallbackContextWithListener context) {
            this.action = action;
            this.plugin = plugin;
            this.callbackContext = callbackContext;
            this.context = context;
        }

        TGXPluginEngine engine() { return plugin.getPluginEngine(); }
        TGXNativeInterface ni() { return plugin.getNativeInterface(); }
        TGXVuforiaManagerNativeInterface vuforia() { return plugin.getVuforiaManagerNativeInterface(); }
        /**
         * Goes through the engine, so it needs the AR engine to exist.
         */
        TGXCordovaPluginActivity activity() { return engine().getPluginActivity(); }

        String s(int index) { return (String) values[index]; }
        /**
         * Numeric accessors accept whatever Number the converter produced. intValue truncates, so
         * a Double 2.9 reads as 2.
         */
        int i(int index) { return ((Number) values[index]).intValue(); }
        float f(int index) { return ((Number) values[index]).floatValue(); }
        boolean b(int index) { return (Boolean) values[index]; }
        float[] fa(int index) { return (float[]) values[index]; }
        int[] ia(int index) { return (int[]) values[index]; }
        Converters.Color color(int index) { return (Converters.Color) values[index]; }

        Locale locale(int index) {
            String tag = s(index);
            // An empty tag gives null for the default locale. forLanguageTag drops ill-formed
            // subtags instead of throwing.
            return tag.isEmpty() ? null : Locale.forLanguageTag(tag);
        }

        private boolean answer() {
            // compareAndSet lets exactly one caller through, even when the body and a native
            // callback race on different threads.
            return answered.compareAndSet(false, true);
        }

        void ok() {
            // An answer without data.
            if (answer()) TGXUtils.sendOk(context);
        }

        void ok(String data) {
            if (answer()) context.sendPluginResult(new PluginResult(PluginResult.Status.OK, data));
        }

        void ok(boolean data) {
            if (answer()) context.sendPluginResult(new PluginResult(PluginResult.Status.OK, data));
        }

        void ok(JSONArray data) {
            if (answer()) context.sendPluginResult(new PluginResult(PluginResult.Status.OK, data));
        }

        /** For a native call that takes no callback: its result is the answer. */
        void done(boolean succeeded) {
            // A false result from a native call without a callback becomes fail(null), for example
            // an UNKNOWN_ERROR with the message "stopAtom failed".
            if (succeeded) {
                ok();
            } else {
                fail(null);
            }
        }

        /** For a native call with a callback: one not started gets an error unless the callback answered. */
        void started(boolean accepted) {
            // On true nothing is sent, because the callback answers later. If the callback already
            // answered before returning false, the flag drops this failure.
            if (!accepted) {
                fail(null);
            }
        }

        /**
         * Failure data from native code is either an error object as JSON, which is passed on, or
         * a message.
         */
        void fail(String data) {
            // Trace: {"message":"x"} is passed on and given UNKNOWN_ERROR as its code. "boom", or
            // a JSON array string, fails to parse and becomes a message. Null becomes "<action>
            // failed".
            JSONObject error = null;
            if (data != null) {
                try {
                    error = new JSONObject(data);
                } catch (JSONException e) {
                    // A plain message
                }
            }
            if (error == null) {
                error = errorJson(ErrorConstants.UNKNOWN_ERROR, data != null ? data : action.name() + " failed", null);
            } else if (error.optString(ErrorConstants.ERROR_CODE).isEmpty()) {
                put(error, ErrorConstants.ERROR_CODE, ErrorConstants.UNKNOWN_ERROR);
            }
            sendError(error);
        }

        void failWith(Throwable throwable) {
            // Recorded on the wrapper so the logging listener can report it alongside the answer.
            context.setThrowable(throwable);
            // getMessage may be null, in which case errorJson leaves the message key out.
            sendError(errorJson(ErrorConstants.UNKNOWN_ERROR, throwable.getMessage(), throwable));
        }

        void failArguments(String message, Throwable throwable) {
            context.setThrowable(throwable);
            sendError(errorJson(ErrorConstants.PLUGIN_API_ARGUMENTS_ERROR, message, throwable));
        }

        private void sendError(JSONObject error) {
            if (answer()) context.error(error);
        }

        TGXPluginEngine.CompletionCallback callback() {
            // May be called on any thread. Both outcomes pass through the answered flag.
            return (succeeded, data) -> {
                if (succeeded) {
                    ok(data);
                } else {
                    fail(data);
                }
            };
        }

        /** A cancelled load keeps the node it was loading into. */
        TGXPluginEngine.CancellableCompletionCallback cancellableCallback() {
            return new TGXPluginEngine.CancellableCompletionCallback() {
                @Override
                public void complete(Result result, String data) {
                    if (result == Result.SUCCEEDED) {
                        ok(data);
                    } else if (result == Result.CANCELLED) {
                        sendError(errorJson(ErrorConstants.LOAD_CANCELED_NODE_RETAINED, data, null));
                    } else {
                        fail(data);
                    }
                }
            };
        }

        /** The image is answered as a multipart result: the image bytes, the width and the height. */
        TGXPluginEngine.CompletionCallbackForImage imageCallback() {
            return (succeeded, image, width, height, errorMessage) -> {
                if (!succeeded) {
                    fail(errorMessage);
                } else if (answer()) {
                    // A multipart result with three parts in this order: image, width, height.
                    context.sendPluginResult(new PluginResult(PluginResult.Status.OK, Arrays.asList(
                            new PluginResult(PluginResult.Status.OK, image),
                            new PluginResult(PluginResult.Status.OK, width),
                            new PluginResult(PluginResult.Status.OK, height))));
                }
            };
        }

        void complete(CompletableFuture<?> future) {
            // The handler runs when the future finishes, possibly on another thread. The root
            // cause is reported, so wrapper exceptions such as CompletionException do not hide the
            // real error.
            future.whenComplete((value, throwable) -> {
                if (throwable == null) {
                    ok();
                } else {
                    failWith(TGXUtils.getRootCause(throwable));
                }
            });
        }

        /**
         * ERROR_CODE is always set. MESSAGE is set only for a non-null message, and
         * EXCEPTION_CLASS only when a throwable is given.
         */
        private static JSONObject errorJson(String errorCode, String message, Throwable throwable) {
            JSONObject error = new JSONObject();
            put(error, ErrorConstants.ERROR_CODE, errorCode);
            if (message != null) {
                put(error, ErrorConstants.MESSAGE, message);
            }
            if (throwable != null) {
                put(error, ErrorConstants.EXCEPTION_CLASS, throwable.getClass().getName());
            }
            return error;
        }

        private static void put(JSONObject json, String key, Object value) {
            try {
                // org.json throws here only for a null key or a non-finite number. The key is then
                // left out and the rest of the object is still sent.
                json.put(key, value);
            } catch (JSONException e) {
                log.e("Cannot build error object", e);
            }
        }
    }
}
