package com.lorlevik.thingx.cordova.plugin.v8;

import android.util.Log;

import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;

import java9.util.concurrent.CompletableFuture;
import java9.util.concurrent.CompletionException;

/**
 * Static helpers for calling into a V8 runtime: object construction, promises in both directions,
 * value conversion and a script {@code console}. Every method must be called on the thread that
 * holds the runtime's lock (see {@link V8ExecutionContext}). Handles returned to the caller must
 * be released by the caller.
 * <p>
 * The helpers that need script code use one helper object, defined once per runtime as the
 * non-enumerable global {@value #HELPERS_NAME}.
 */
public final class V8Utils {

    private static final String HELPERS_NAME = "__tgxV8Utils";

    private static final String HELPERS_SCRIPT = "(function (global) {\n"
            + "  function describe(value) {\n"
            + "    if (typeof value === 'string') return value;\n"
            + "    if (value instanceof Error) return value.stack ? String(value) + '\\n' + value.stack : String(value);\n"
            + "    try {\n"
            + "      var json = JSON.stringify(value);\n"
            + "      return json === undefined ? String(value) : json;\n"
            + "    } catch (e) {\n"
            + "      return String(value);\n"
            + "    }\n"
            + "  }\n"
            + "  Object.defineProperty(global, '" + HELPERS_NAME + "', { value: {\n"
            + "    construct: function (constructor, args) {\n"
            + "      return new (Function.prototype.bind.apply(constructor, [null].concat(args)))();\n"
            + "    },\n"
            // A resolve callback that throws reports through the reject callback, so that a
            // waiting caller is not left hanging.
            + "    then: function (value, onResolve, onReject) {\n"
            + "      Promise.resolve(value).then(onResolve, onReject)['catch'](onReject);\n"
            + "    },\n"
            + "    deferred: function () {\n"
            + "      var deferred = {};\n"
            + "      deferred.promise = new Promise(function (resolve, reject) {\n"
            + "        deferred.resolve = resolve;\n"
            + "        deferred.reject = reject;\n"
            + "      });\n"
            + "      return deferred;\n"
            + "    },\n"
            + "    rejectWithError: function (deferred, message) {\n"
            + "      deferred.reject(new Error(message));\n"
            + "    },\n"
            + "    describe: describe,\n"
            + "    installConsole: function (sink) {\n"
            + "      function writer(method) {\n"
            + "        return function () {\n"
            + "          sink.write(method, Array.prototype.map.call(arguments, describe).join(' '));\n"
            + "        };\n"
            + "      }\n"
            + "      global.console = { log: writer('log'), debug: writer('debug'), info: writer('info'), warn: writer('warn'), error: writer('error') };\n"
            + "    }\n"
            + "  }});\n"
            + "})(this);\n";

    private V8Utils() {
    }

    private static V8Object getHelpers(final V8 v8) {
        if (!v8.contains(HELPERS_NAME)) {
            v8.executeVoidScript(HELPERS_SCRIPT, "V8Utils.js", 1);
        }
        return v8.getObject(HELPERS_NAME);
    }

    /**
     * Installs a global {@code console} whose {@code log}, {@code debug}, {@code info},
     * {@code warn} and {@code error} write their arguments, joined by spaces, to the logger.
     */
    public static void addConsole(final V8 v8, final TGXLogger logger) {
        final JavaVoidCallback write = (receiver, parameters) -> {
            final String method = getElementAsString(parameters, 0);
            final int level;
            if ("error".equals(method)) {
                level = Log.ERROR;
            } else if ("warn".equals(method)) {
                level = Log.WARN;
            } else if ("info".equals(method)) {
                level = Log.INFO;
            } else {
                level = Log.DEBUG;
            }
            logger.log(level, "%s", getElementAsString(parameters, 1));
        };
        try (V8Object helpers = getHelpers(v8);
             V8Object sink = new V8Object(v8).registerJavaMethod(write, "write");
             V8Array parameters = newV8Array(v8, sink)) {
            helpers.executeVoidFunction("installConsole", parameters);
        }
    }

    /**
     * {@code new constructor(...args)}; the arguments are as for {@link #newV8Array}.
     */
    public static V8Object newInstance(final V8 v8, final V8Object constructor, final Object... args) {
        try (V8Object helpers = getHelpers(v8);
             V8Array arguments = newV8Array(v8, args);
             V8Array parameters = newV8Array(v8, constructor, arguments)) {
            return helpers.executeObjectFunction("construct", parameters);
        }
    }

    /**
     * A new array of the items, each null, a String or a V8Object.
     */
    public static V8Array newV8Array(final V8 v8, final Object... items) {
        final V8Array array = new V8Array(v8);
        try {
            if (items != null) {
                for (final Object item : items) {
                    if (item == null || item instanceof String) {
                        array.push((String) item);
                    } else if (item instanceof V8Object) {
                        array.push((V8Object) item);
                    } else {
                        throw new IllegalArgumentException("Unsupported array item: " + item.getClass().getName());
                    }
                }
            }
            return array;
        } catch (final RuntimeException e) {
            array.release();
            throw e;
        }
    }

    /**
     * Calls the function of the target without arguments and completes the future with its result
     * as a string: the resolved value if it returns a promise, else the value itself. A throw or a
     * rejection completes the future exceptionally.
     */
    public static void resolveStringPromiseFunction(final V8Object target, final String functionName,
                                                    final CompletableFuture<String> future) {
        final Object result;
        try {
            result = target.executeFunction(functionName, null);
        } catch (final RuntimeException e) {
            future.completeExceptionally(e);
            return;
        }
        try (V8Holder<Object> holder = V8Holder.v8Holder(result)) {
            if (result instanceof V8Object && !((V8Object) result).isUndefined()) {
                callPromiseThenAsVoid(target.getRuntime(), (V8Object) result,
                        (receiver, resolveParameters) -> future.complete(getElementAsString(resolveParameters, 0)),
                        (receiver, rejectParameters) -> completeExceptionally(future, rejectParameters));
            } else {
                future.complete(toStringValue(result));
            }
        }
    }

    /**
     * Calls the function of the target.
     *
     * @param parameters the arguments, or null for none
     * @return the result as a string, or null for null or undefined
     * @throws IllegalStateException if the result is an object
     */
    public static String executeStringFunction(final V8Object target, final String functionName, final V8Array parameters) {
        final Object result = target.executeFunction(functionName, parameters);
        try {
            return toStringValue(result);
        } finally {
            V8Holder.release(result);
        }
    }

    /**
     * Runs {@code onResolve} with the value when the promise resolves and {@code onReject} with
     * the reason when it rejects (or when {@code onResolve} throws). The callbacks run on this
     * thread once the current call into the runtime returns, or later when the promise settles.
     * A value that is not a promise counts as resolved.
     */
    public static void callPromiseThenAsVoid(final V8 v8, final V8Object promise,
                                             final JavaVoidCallback onResolve, final JavaVoidCallback onReject) {
        try (V8Object helpers = getHelpers(v8);
             V8Object callbacks = new V8Object(v8).registerJavaMethod(onResolve, "resolve").registerJavaMethod(onReject, "reject");
             V8Object resolveFunction = callbacks.getObject("resolve");
             V8Object rejectFunction = callbacks.getObject("reject");
             V8Array parameters = newV8Array(v8, promise, resolveFunction, rejectFunction)) {
            helpers.executeVoidFunction("then", parameters);
        }
    }

    /**
     * Completes the future with an exception whose message describes the rejection reason (the
     * first parameter): an Error's text and stack, a string, or the reason's JSON.
     */
    public static void completeExceptionally(final CompletableFuture<?> future, final V8Array rejectParameters) {
        String reason;
        try (V8Object helpers = getHelpers(rejectParameters.getRuntime())) {
            reason = toStringValue(helpers.executeFunction("describe", rejectParameters));
        } catch (final RuntimeException e) {
            reason = "unreadable reason (" + e + ")";
        }
        future.completeExceptionally(new Exception("Script promise rejected: " + reason));
    }

    /**
     * @return the element as a string, or null for null, undefined or past the end
     * @throws IllegalStateException if the element is an object
     */
    public static String getElementAsString(final V8Array array, final int index) {
        final Object element = array.get(index);
        try {
            return toStringValue(element);
        } finally {
            V8Holder.release(element);
        }
    }

    /**
     * @return the element (see {@link V8Object}), or null for null, undefined or past the end
     */
    public static Object getElement(final V8Array array, final int index) {
        final Object element = array.get(index);
        return isUndefined(element) ? null : element;
    }

    /**
     * @return the element if it is of the type, else null
     */
    public static <T> T getElement(final V8Array array, final int index, final Class<T> type) {
        final Object element = getElement(array, index);
        if (type.isInstance(element)) {
            return type.cast(element);
        }
        V8Holder.release(element);
        return null;
    }

    /**
     * @return the property as a string, or null if it is null, undefined or absent
     * @throws IllegalStateException if the property is an object
     */
    public static String getAsString(final V8Object object, final String key) {
        final Object value = object.get(key);
        try {
            return toStringValue(value);
        } finally {
            V8Holder.release(value);
        }
    }

    /**
     * Returns a script promise that settles, on the V8 thread of the execution context, when the
     * future completes: resolved with the value (null, a String or a V8Object; anything else as
     * its string), or rejected with an Error carrying the failure.
     */
    public static Object convertCompletableFutureToPromise(final V8 v8, final V8ExecutionContext executionContext,
                                                           final TGXLogger log, final CompletableFuture<?> future) {
        final V8Object deferred;
        try (V8Object helpers = getHelpers(v8)) {
            deferred = helpers.executeObjectFunction("deferred", null);
        }
        final V8Object promise = deferred.getObject("promise");
        future.whenComplete((value, t) -> executionContext.execute(() -> {
            try {
                if (t == null) {
                    final Object item = value == null || value instanceof V8Object ? value : value.toString();
                    try (V8Array parameters = newV8Array(v8, item)) {
                        deferred.executeVoidFunction("resolve", parameters);
                    }
                } else {
                    final Throwable cause = t instanceof CompletionException && t.getCause() != null ? t.getCause() : t;
                    try (V8Object helpers = getHelpers(v8);
                         V8Array parameters = newV8Array(v8, deferred, String.valueOf(cause))) {
                        helpers.executeVoidFunction("rejectWithError", parameters);
                    }
                }
            } catch (final RuntimeException e) {
                log.log(Log.ERROR, e, "Failed to settle the script promise of a future (failure: %s)", t);
            } finally {
                deferred.release();
            }
        }));
        return promise;
    }

    private static boolean isUndefined(final Object value) {
        return value instanceof V8Object && ((V8Object) value).isUndefined();
    }

    /**
     * null for null or undefined; the text of a string, number or boolean.
     */
    private static String toStringValue(final Object value) {
        if (value == null || isUndefined(value)) {
            return null;
        }
        if (value instanceof V8Object) {
            throw new IllegalStateException("Value is an object, not a string");
        }
        return value.toString();
    }
}
