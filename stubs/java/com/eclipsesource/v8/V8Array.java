// Stand-in for com.eclipsesource.v8.V8Array of J2V8 (served only with Android native libraries
// that do not load here); part of the plain J2V8 replacement in this package that runs scripts on
// the pure-Java engine Mozilla Rhino. Only the members the app calls.
package com.eclipsesource.v8;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * A handle on a script array; see {@link V8Object} for the rules of handles and values.
 */
public class V8Array extends V8Object {

    /**
     * A new, empty script array.
     */
    public V8Array(final V8 v8) {
        super(v8, null);
        object = v8.enter(cx -> cx.newArray(v8.scope, 0));
    }

    V8Array(final V8 v8, final Scriptable array) {
        super(v8, array);
    }

    public int length() {
        checkReleased();
        return getRuntime().enter(cx -> (int) ((NativeArray) object).getLength());
    }

    /**
     * @return the element, or an undefined handle past the end
     */
    public Object get(final int index) {
        checkReleased();
        final V8 runtime = getRuntime();
        return runtime.enter(cx -> toJava(runtime, ScriptableObject.getProperty(object, index)));
    }

    public V8Array push(final String value) {
        return pushValue(value);
    }

    public V8Array push(final V8Object value) {
        return pushValue(value);
    }

    private V8Array pushValue(final Object value) {
        checkReleased();
        final Object jsValue = toJs(value);
        getRuntime().enter(cx -> {
            final NativeArray array = (NativeArray) object;
            ScriptableObject.putProperty(array, (int) array.getLength(), jsValue);
            return null;
        });
        return this;
    }

    /**
     * The elements as arguments of a script call.
     */
    Object[] toArguments() {
        checkReleased();
        final NativeArray array = (NativeArray) object;
        final Object[] args = new Object[(int) array.getLength()];
        for (int i = 0; i < args.length; i++) {
            final Object element = ScriptableObject.getProperty(array, i);
            args[i] = element == Scriptable.NOT_FOUND ? Undefined.instance : element;
        }
        return args;
    }
}
