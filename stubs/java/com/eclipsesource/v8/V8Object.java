// Stand-in for com.eclipsesource.v8.V8Object of J2V8 (served only with Android native libraries
// that do not load here); part of the plain J2V8 replacement in this package that runs scripts on
// the pure-Java engine Mozilla Rhino. Only the members the app calls.
package com.eclipsesource.v8;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * A handle on a script object of a runtime. Handles are used only by the thread that holds the
 * runtime's {@link V8Locker lock} and are given back with {@link #release()} (or
 * {@link #close()}); several handles may stand for the same object.
 * <p>
 * Values passed between Java and script: null, Boolean, Integer (whole numbers in int range) or
 * Double, String, and handles for objects ({@link V8Array} for arrays). A value that is undefined
 * comes back as a handle whose {@link #isUndefined()} is true.
 */
public class V8Object implements Releasable {

    static final V8Object UNDEFINED = new UndefinedHandle();

    private final V8 v8;
    Scriptable object;
    private boolean released;

    /**
     * A new, empty script object.
     */
    public V8Object(final V8 v8) {
        this(v8, null);
        object = v8.enter(cx -> cx.newObject(v8.scope));
    }

    V8Object(final V8 v8, final Scriptable object) {
        this.v8 = v8;
        this.object = object;
    }

    public V8 getRuntime() {
        return v8;
    }

    public boolean isUndefined() {
        return false;
    }

    public V8Object add(final String key, final V8Object value) {
        checkReleased();
        getRuntime().enter(cx -> {
            ScriptableObject.putProperty(object, key, toJs(value));
            return null;
        });
        return this;
    }

    public boolean contains(final String key) {
        checkReleased();
        return getRuntime().enter(cx -> ScriptableObject.hasProperty(object, key));
    }

    public Object get(final String key) {
        checkReleased();
        final V8 runtime = getRuntime();
        return runtime.enter(cx -> toJava(runtime, ScriptableObject.getProperty(object, key)));
    }

    /**
     * @return the object under the key, null for null, an undefined handle for undefined
     * @throws IllegalStateException if the value is not an object
     */
    public V8Object getObject(final String key) {
        return asObject(get(key), key);
    }

    /**
     * @return the string under the key, or null for null
     * @throws IllegalStateException if the value is not a string
     */
    public String getString(final String key) {
        final Object value = get(key);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        releaseIfHandle(value);
        throw new IllegalStateException("Value of '" + key + "' is not a string");
    }

    /**
     * The names of the object's own enumerable properties.
     */
    public String[] getKeys() {
        checkReleased();
        return getRuntime().enter(cx -> {
            final Object[] ids = object.getIds();
            final String[] keys = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                keys[i] = String.valueOf(ids[i]);
            }
            return keys;
        });
    }

    /**
     * Calls the function under the name with this object as receiver.
     *
     * @param parameters the arguments, or null for none
     * @return the result (see the class comment)
     */
    public Object executeFunction(final String name, final V8Array parameters) {
        checkReleased();
        final V8 runtime = getRuntime();
        return runtime.enter(cx -> toJava(runtime, call(cx, name, parameters == null ? ScriptRuntime.emptyArgs : parameters.toArguments())));
    }

    /**
     * Like {@link #executeFunction}, with the arguments given as Java values.
     */
    public Object executeJSFunction(final String name, final Object... parameters) {
        checkReleased();
        final V8 runtime = getRuntime();
        return runtime.enter(cx -> {
            final Object[] args = new Object[parameters == null ? 0 : parameters.length];
            for (int i = 0; i < args.length; i++) {
                args[i] = toJs(parameters[i]);
            }
            return toJava(runtime, call(cx, name, args));
        });
    }

    /**
     * @throws IllegalStateException if the result is not an object
     */
    public V8Object executeObjectFunction(final String name, final V8Array parameters) {
        return asObject(executeFunction(name, parameters), name);
    }

    /**
     * @throws IllegalStateException if the result is not an array
     */
    public V8Array executeArrayFunction(final String name, final V8Array parameters) {
        final Object result = executeFunction(name, parameters);
        if (result instanceof V8Array) {
            return (V8Array) result;
        }
        releaseIfHandle(result);
        throw new IllegalStateException("Result of '" + name + "' is not an array");
    }

    public void executeVoidFunction(final String name, final V8Array parameters) {
        releaseIfHandle(executeFunction(name, parameters));
    }

    /**
     * Adds a function under the name that runs the callback and returns its result to script.
     */
    public V8Object registerJavaMethod(final JavaCallback callback, final String name) {
        return registerJavaMethod(name, (receiver, parameters) -> callback.invoke(receiver, parameters));
    }

    /**
     * Adds a function under the name that runs the callback and returns undefined to script.
     */
    public V8Object registerJavaMethod(final JavaVoidCallback callback, final String name) {
        return registerJavaMethod(name, (receiver, parameters) -> {
            callback.invoke(receiver, parameters);
            return UNDEFINED;
        });
    }

    private V8Object registerJavaMethod(final String name, final JavaCallback callback) {
        checkReleased();
        final V8 runtime = getRuntime();
        runtime.enter(cx -> {
            final BaseFunction function = new JavaMethod(runtime, name, callback);
            ScriptRuntime.setFunctionProtoAndParent(function, cx, runtime.scope);
            ScriptableObject.putProperty(object, name, function);
            return null;
        });
        return this;
    }

    @Override
    public void release() {
        released = true;
    }

    @Override
    public void close() {
        release();
    }

    // MARK: - internals -

    void checkReleased() {
        if (released) {
            throw new IllegalStateException("Object released");
        }
    }

    private Object call(final Context cx, final String name, final Object[] args) {
        final Object function = ScriptableObject.getProperty(object, name);
        if (!(function instanceof Function)) {
            throw ScriptRuntime.typeError("'" + name + "' is not a function");
        }
        return ((Function) function).call(cx, getRuntime().scope, object, args);
    }

    private static V8Object asObject(final Object value, final String what) {
        if (value == null || value instanceof V8Object) {
            return (V8Object) value;
        }
        throw new IllegalStateException("Value of '" + what + "' is not an object");
    }

    private static void releaseIfHandle(final Object value) {
        if (value instanceof Releasable) {
            ((Releasable) value).release();
        }
    }

    /**
     * A script value as a Java value.
     */
    static Object toJava(final V8 v8, final Object value) {
        if (value == null) {
            return null;
        }
        if (Undefined.isUndefined(value) || value == Scriptable.NOT_FOUND) {
            return UNDEFINED;
        }
        if (value instanceof Boolean) {
            return value;
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof Number) {
            final double d = ((Number) value).doubleValue();
            final int i = (int) d;
            if (i == d && !(d == 0 && 1 / d < 0)) {
                return i;
            }
            return d;
        }
        if (value instanceof NativeArray) {
            return new V8Array(v8, (Scriptable) value);
        }
        if (value instanceof Scriptable) {
            return new V8Object(v8, (Scriptable) value);
        }
        return String.valueOf(value);
    }

    /**
     * A Java value as a script value.
     */
    Object toJs(final Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Integer || value instanceof Double) {
            return value;
        }
        if (value instanceof V8Object) {
            final V8Object handle = (V8Object) value;
            if (handle.isUndefined()) {
                return Undefined.instance;
            }
            handle.checkReleased();
            if (handle.getRuntime() != getRuntime()) {
                throw new IllegalArgumentException("Object belongs to another runtime");
            }
            return handle.object;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
    }

    /**
     * A script function that calls a Java callback. The receiver and parameter handles are released
     * after the call and so is a returned handle, since script now holds the value. An exception
     * of the callback is thrown into script as an Error.
     */
    private static final class JavaMethod extends BaseFunction {

        private final V8 v8;
        private final String name;
        private final JavaCallback callback;

        JavaMethod(final V8 v8, final String name, final JavaCallback callback) {
            this.v8 = v8;
            this.name = name;
            this.callback = callback;
        }

        @Override
        public String getFunctionName() {
            return name;
        }

        @Override
        public Object call(final Context cx, final Scriptable scope, final Scriptable thisObj, final Object[] args) {
            final V8Array parameters = new V8Array(v8, cx.newArray(v8.scope, args.clone()));
            final V8Object receiver = thisObj == null || Undefined.isUndefined(thisObj) ? UNDEFINED : (V8Object) toJava(v8, thisObj);
            try {
                final Object result = callback.invoke(receiver, parameters);
                final Object jsResult = parameters.toJs(result);
                releaseIfHandle(result);
                return jsResult;
            } catch (final RhinoException e) {
                throw e;
            } catch (final RuntimeException e) {
                throw ScriptRuntime.constructError("Error", "Java method '" + name + "' threw " + e);
            } finally {
                parameters.release();
                receiver.release();
            }
        }
    }

    /**
     * The undefined value.
     */
    private static final class UndefinedHandle extends V8Object {

        UndefinedHandle() {
            super(null, null);
        }

        @Override
        public V8 getRuntime() {
            throw new UnsupportedOperationException("undefined");
        }

        @Override
        public boolean isUndefined() {
            return true;
        }

        @Override
        void checkReleased() {
            throw new UnsupportedOperationException("undefined");
        }

        @Override
        public void release() {
        }

        @Override
        public String toString() {
            return "undefined";
        }

        @Override
        public boolean equals(final Object obj) {
            return obj instanceof V8Object && ((V8Object) obj).isUndefined();
        }

        @Override
        public int hashCode() {
            return 919;
        }
    }
}
