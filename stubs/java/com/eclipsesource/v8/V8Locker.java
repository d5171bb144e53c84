// Stand-in for com.eclipsesource.v8.V8Locker of J2V8 (served only with Android native libraries
// that do not load here); part of the plain J2V8 replacement in this package that runs scripts on
// the pure-Java engine Mozilla Rhino. Only the members the app calls.
package com.eclipsesource.v8;

/**
 * Binds a runtime to one thread at a time. The thread that creates the runtime holds the lock;
 * every use of the runtime or its objects from another thread fails until the lock is handed over
 * with {@link #release()} and {@link #acquire()}.
 */
public final class V8Locker {

    private Thread thread = Thread.currentThread();

    V8Locker() {
    }

    /**
     * Takes the lock for the calling thread; does nothing if it already holds it.
     *
     * @throws Error if another thread holds the lock
     */
    public synchronized void acquire() {
        if (thread != null && thread != Thread.currentThread()) {
            throw new Error("Invalid V8 thread access: current thread is " + Thread.currentThread() + " while the locker has thread " + thread);
        }
        thread = Thread.currentThread();
    }

    /**
     * Gives up the lock; does nothing if no thread holds it.
     *
     * @throws Error if another thread holds the lock
     */
    public synchronized void release() {
        if (thread == null) {
            return;
        }
        checkThread();
        thread = null;
    }

    public synchronized boolean hasLock() {
        return thread == Thread.currentThread();
    }

    synchronized void checkThread() {
        if (thread != Thread.currentThread()) {
            throw new Error("Invalid V8 thread access: current thread is " + Thread.currentThread() + " while the locker has thread " + thread);
        }
    }
}
