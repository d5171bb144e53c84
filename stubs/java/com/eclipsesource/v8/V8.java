// Stand-in for com.eclipsesource.v8.V8 of J2V8 (served only with Android native libraries that do
// not load here); part of the plain J2V8 replacement in this package that runs scripts on the
// pure-Java engine Mozilla Rhino (org.mozilla:rhino, interpreted, ES6 language level with
// Promise). Only the members the app calls.
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ScriptableObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A script runtime: a global object with the standard built-ins and nothing of Java's. The runtime
 * and all its handles are used by the thread that holds its {@link #getLocker() lock}, at first
 * the thread that created it. Pending promise jobs run when a call from Java into the runtime
 * returns.
 */
public class V8 extends V8Object {

    private static final ContextFactory contextFactory = new ContextFactory() {
        @Override
        protected Context makeContext() {
            final Context cx = super.makeContext();
            cx.setLanguageVersion(Context.VERSION_ES6);
            // Interpreted: generated classes cannot be loaded on Android.
            cx.setOptimizationLevel(-1);
            return cx;
        }
    };

    final ScriptableObject scope;
    private final V8Locker locker = new V8Locker();
    private final List<Releasable> resources = new ArrayList<>();
    private int callDepth;
    private boolean released;

    private V8() {
        super(null, null);
        final Context cx = contextFactory.enterContext();
        try {
            scope = cx.initSafeStandardObjects();
        } finally {
            Context.exit();
        }
        object = scope;
    }

    /**
     * A new runtime, locked to the calling thread.
     */
    public static V8 createV8Runtime() {
        return new V8();
    }

    @Override
    public V8 getRuntime() {
        return this;
    }

    public V8Locker getLocker() {
        return locker;
    }

    /**
     * Runs the script in the global scope.
     *
     * @return the value of the script (see {@link V8Object})
     */
    public Object executeScript(final String script) {
        return toJava(this, evaluate(script, "script", 1));
    }

    public void executeVoidScript(final String script, final String scriptName, final int lineNumber) {
        evaluate(script, scriptName, lineNumber);
    }

    /**
     * @throws IllegalStateException if the value of the script is not an object
     */
    public V8Object executeObjectScript(final String script) {
        final Object result = executeScript(script);
        if (result == null || result instanceof V8Object) {
            return (V8Object) result;
        }
        throw new IllegalStateException("Script result is not an object");
    }

    /**
     * The resource is released together with this runtime.
     */
    public void registerResource(final Releasable resource) {
        checkReleased();
        resources.add(resource);
    }

    /**
     * Script objects live on the Java heap, so this asks the Java collector to run.
     */
    public void lowMemoryNotification() {
        checkReleased();
        System.gc();
    }

    /**
     * Releases the registered resources and the runtime, and gives up the lock. The calling thread
     * must hold the lock.
     */
    @Override
    public void release() {
        if (released) {
            return;
        }
        locker.checkThread();
        for (final Releasable resource : resources) {
            resource.release();
        }
        resources.clear();
        released = true;
        locker.release();
    }

    @Override
    void checkReleased() {
        if (released) {
            throw new IllegalStateException("Runtime released");
        }
    }

    private Object evaluate(final String script, final String scriptName, final int lineNumber) {
        checkReleased();
        return enter(cx -> cx.evaluateString(scope, script, scriptName, lineNumber, null));
    }

    interface Operation<T> {
        T run(Context cx);
    }

    /**
     * Runs the operation with a script context on the calling thread, which must hold the lock.
     * When the outermost such call ends, the queued promise jobs are run.
     */
    <T> T enter(final Operation<T> operation) {
        checkReleased();
        locker.checkThread();
        final Context cx = contextFactory.enterContext();
        callDepth++;
        try {
            return operation.run(cx);
        } finally {
            try {
                if (callDepth == 1) {
                    cx.processMicrotasks();
                }
            } finally {
                callDepth--;
                Context.exit();
            }
        }
    }
}
