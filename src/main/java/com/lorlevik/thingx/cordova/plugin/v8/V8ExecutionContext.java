package com.lorlevik.thingx.cordova.plugin.v8;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Locker;
import com.eclipsesource.v8.utils.V8Runnable;
import com.lorlevik.thingx.cordova.plugin.core.CrashlyticsWrapper;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import java9.util.function.Predicate;

/**
 * A V8 execution context allows V8 scripts to be executed asynchronously in a specifically created
 * V8 runtime.
 */
public final class V8ExecutionContext implements Executor {

    private static final TGXLogger log = new TGXLogger(V8ExecutionContext.class);
    private static final ThreadPoolExecutor.AbortPolicy abortHandler = new ThreadPoolExecutor.AbortPolicy();

    private final Object v8LockerLock = new Object();
    private volatile V8 v8Runtime;
    private final ExecutorService executor;

    /**
     * @param threadFactory The thread factory used to create the execution context thread.
     */
    public V8ExecutionContext(final ThreadFactory threadFactory) {
        // Every worker thread the pool creates runs through V8ThreadRunnable, so tasks always run
        // with the runtime locked to that thread.
        executor = new V8TaskExecutor(threadRunnable -> threadFactory.newThread(new V8ThreadRunnable(threadRunnable)));
    }

    /**
     * Posts a runnable for execution with regular priority. This method is thread safe.
     *
     * @param runnable the runnable to execute
     */
    public void post(final Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Posts a V8 runnable for execution with regular priority. This method is thread safe.
     *
     * @param runnable the runnable to execute
     */
    public void post(final V8Runnable runnable) {
        post(convertToRunnable(runnable));
    }

    private PrioritizedRunnable convertToRunnable(final V8Runnable v8Runnable) {
        // The runtime field is read when the task runs, not when it is posted, so a runtime the
        // worker creates later is still seen.
        return new PrioritizedRunnable(() -> v8Runnable.run(v8Runtime), false);
    }

    /**
     * {@inheritDoc} If this method is called on the V8 executor thread, then the runnable gets
     * executed on the current thread without a context switch. Otherwise, this method is
     * {@linkplain #post(Runnable) equivalent} to posting the runnable.
     */
    @Override
    public void execute(final Runnable runnable) {
        if (isOnV8Thread()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    /**
     * Checks if the calling thread is a V8 worker thread <em>and</em> holds a lock on the V8
     * runtime. This method is thread safe.
     *
     * @return {@code true} if the calling thread holds a lock
     */
    public boolean isOnV8Thread() {
        // The volatile field is read once so the null check and the lock check see the same
        // runtime.
        final V8 v8Runtime = this.v8Runtime;
        return v8Runtime != null && v8Runtime.getLocker().hasLock();
    }

    /**
     * Exactly like {@link #execute(Runnable)}, but for V8 runnables.
     */
    public void execute(final V8Runnable runnable) {
        execute(convertToRunnable(runnable));
    }

    /**
     * Executes a runnable on the calling thread. A top priority task is posted which makes the V8
     * worker thread release its lock on the V8 runtime; the calling thread then acquires the lock,
     * runs the runnable and hands the lock back. This method is thread safe.
     * <p>
     * If this method is {@linkplain #isOnV8Thread() already on the V8 executor thread}, then the
     * runnable is executed without a context switch.
     *
     * @param runnable the runnable to execute
     * @return {@code true} unless the posted task was cancelled, e.g. because the execution context is shut down
     */
    public boolean executeOnCurrentThread(@SuppressWarnings("TypeMayBeWeakened") final Runnable runnable) {
        if (isOnV8Thread()) {
            runnable.run();
            return true;
        }
        // Handshake states: NOT_STARTED until the worker gives up the lock, STARTED while this
        // thread owns it, then DONE, or CANCELLED if the task is dropped before it runs.
        final StateCoordinator<TaskState> coordinator = new StateCoordinator<>(TaskState.NOT_STARTED);
        post(new PrioritizedRunnable(() -> {
            final V8Locker runtimeLocker = v8Runtime.getLocker();
            // The lock is released before STARTED is published so the caller can acquire it as
            // soon as it wakes.
            runtimeLocker.release();
            coordinator.setConditionally(state -> state == TaskState.NOT_STARTED, TaskState.STARTED);
            // The worker blocks here holding no lock until the caller finishes or the task is
            // cancelled, then takes the lock back.
            coordinator.waitFor(state -> state != TaskState.STARTED);
            runtimeLocker.acquire();
        }, () -> coordinator.setConditionally(state -> state != TaskState.DONE, TaskState.CANCELLED), true));
        // CANCELLED means the task was rejected or drained by shutdownNow, and the runnable is not
        // run.
        if (coordinator.waitFor(state -> state != TaskState.NOT_STARTED) != TaskState.STARTED) {
            return false;
        }
        try {
            final V8Locker locker = v8Runtime.getLocker();
            locker.acquire();
            try {
                runnable.run();
            } finally {
                locker.release();
            }
        } finally {
            // This is in finally so the worker resumes even if the runnable throws; otherwise the
            // worker thread would wait forever.
            coordinator.setConditionally(state -> state == TaskState.STARTED, TaskState.DONE);
        }
        return true;
    }

    /**
     * Exactly like {@link #executeOnCurrentThread(Runnable)}, but for V8 runnables.
     *
     * @param runnable the runnable to execute
     * @return {@code true} unless the posted task was cancelled, e.g. because the execution context is shut down
     * @see #executeOnCurrentThread(Runnable)
     */
    public boolean executeOnCurrentThread(final V8Runnable runnable) {
        return executeOnCurrentThread(convertToRunnable(runnable));
    }

    /**
     * Sends a low memory notification to the V8 runtime with top priority.
     */
    public void lowMemoryNotification() {
        // The task is wrapped twice, and the outer top-priority wrapper decides the queue order.
        // On the V8 thread it runs at once.
        execute(new PrioritizedRunnable(convertToRunnable(V8::lowMemoryNotification), true));
    }

    /**
     * Returns the V8 runtime for synchronous use by the current thread. If the calling thread does
     * not {@linkplain #isOnV8Thread() hold a lock} on the V8 runtime, then this method returns
     * {@code null}. This method is thread safe.
     *
     * @return the V8 runtime
     */
    public V8 getV8Runtime() {
        return isOnV8Thread() ? v8Runtime : null;
    }

    /**
     * Shuts down this execution context without waiting for pending tasks to complete; pending
     * tasks that are cancellable get cancelled. This method is thread safe.
     */
    public void shutdownNow() {
        log.d("Shutting down V8 executor...");
        // These are the queued tasks that never started. Cancelling them wakes callers blocked in
        // executeOnCurrentThread with CANCELLED.
        for (final Runnable task : executor.shutdownNow()) {
            if (task instanceof Cancellable) {
                ((Cancellable)task).cancel();
            }
        }
        log.d("V8 executor shut down");
    }

    /**
     * Initiates an orderly shutdown in which subsequently posted tasks will be rejected with no
     * execution while all pending tasks are completed. When all pending tasks are complete, the
     * V8 runtime is released. This method is thread safe.
     */
    public synchronized void shutdown() {
        executor.shutdown();
    }

    // MARK: - shutdown utils -

    private static final class StateCoordinator<T> {

        private T state;

        StateCoordinator(final T initialState) {
            state = initialState;
        }

        synchronized T getState() {
            return state;
        }

        synchronized boolean setConditionally(final Predicate<T> condition, final T newState) {
            if (condition.test(state)) {
                state = newState;
                notifyAll();
                return true;
            }
            return false;
        }

        synchronized T waitFor(final Predicate<T> condition) {
            // A pending interrupt is cleared first because wait() would throw on it at once. The
            // wait cannot be interrupted, and the flag is restored afterwards.
            boolean interrupted = Thread.interrupted();
            while (!condition.test(state)) {
                try {
                    wait();
                } catch (final InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            return state;
        }

    }

    private enum TaskState {
        NOT_STARTED,
        STARTED,
        CANCELLED,
        DONE,
    }

    // MARK: - nested classes -

    /**
     * A runnable which is associated to a cancellable; {@link #cancel()} is delegated to the
     * cancellable, if there is one.
     */
    public static class CancellableRunnable implements Runnable, Cancellable {

        private final Runnable task;
        private final Cancellable cancellable;

        public CancellableRunnable(final Runnable task, final Cancellable cancellable) {
            this.task = task;
            this.cancellable = cancellable;
        }

        @Override
        public void run() {
            task.run();
        }

        @Override
        public void cancel() {
            if (cancellable != null) {
                cancellable.cancel();
            }
        }

    }

    /**
     * A runnable that can be cancelled.
     */
    public interface Cancellable {

        /**
         * Cancels this runnable.
         */
        void cancel();

    }

    /**
     * A prioritized runnable. Within a prioritization bucket (top priority or regular), the
     * earliest created work is executed first. Top priority work always goes before regular
     * priority work.
     */
    public static final class PrioritizedRunnable extends CancellableRunnable implements Comparable<PrioritizedRunnable> {

        private static final AtomicLong sequence = new AtomicLong();

        private final long sequenceNumber = sequence.getAndIncrement();
        private final boolean topPriority;

        public PrioritizedRunnable(final Runnable task, final Cancellable cancellable, final boolean topPriority) {
            super(task, cancellable);
            this.topPriority = topPriority;
        }

        public PrioritizedRunnable(final Runnable task, final boolean topPriority) {
            this(task, task instanceof Cancellable ? (Cancellable)task : null, topPriority);
        }

        @Override
        public int compareTo(final PrioritizedRunnable o) {
            if (this == o) {
                return 0;
            }
            int i;
            // top priority jobs win
            if ((i = -Boolean.compare(topPriority, o.topPriority)) != 0) {
                return i;
            }
            // older jobs win
            return Long.compare(sequenceNumber, o.sequenceNumber);
        }

    }

    private final class V8TaskExecutor extends ThreadPoolExecutor {

        V8TaskExecutor(final ThreadFactory threadFactory) {
            // There is a single thread. After 3 idle seconds it exits, and the next task creates a
            // new thread that reuses the existing runtime.
            super(1, 1, 3, TimeUnit.SECONDS, new PriorityBlockingQueue<>(), threadFactory, (runnable, executor) -> {
                // Rejected cancellable tasks are cancelled instead of thrown, so
                // executeOnCurrentThread after shutdown returns false. A PrioritizedRunnable with
                // no cancellable does nothing on cancel, so a rejected plain post is dropped
                // silently.
                if (runnable instanceof Cancellable) {
                    ((Cancellable)runnable).cancel();
                } else {
                    abortHandler.rejectedExecution(runnable, executor);
                }
            });
            allowCoreThreadTimeOut(true);
        }

        @Override
        public void execute(final Runnable command) {
            // PriorityBlockingQueue needs Comparable elements, so every other task is wrapped with
            // regular priority.
            super.execute(!(command instanceof PrioritizedRunnable) ? new PrioritizedRunnable(command, false) : command);
        }

        @Override
        protected void terminated() {
            // The release waits until the worker has left its synchronized block in
            // V8ThreadRunnable, so the runtime is never released while a thread still runs on it.
            // It waits on a thread of its own: terminated() runs under the pool's lock, which an
            // exiting worker still inside that block needs, so waiting here would deadlock.
            new Thread(() -> {
            synchronized (v8LockerLock) {
                if (v8Runtime != null) {
                    log.d("Releasing V8 runtime...");
                    // The thread that releases the runtime must hold its locker.
                    v8Runtime.getLocker().acquire();
                    v8Runtime.release();
                    log.d("V8 runtime released.");
                }
            }
            }, "V8-Runtime-Release").start();
            super.terminated();
        }

    }

    private final class V8ThreadRunnable implements Runnable {

        private final Runnable originalThreadRunnable;

        V8ThreadRunnable(final Runnable threadRunnable) {
            originalThreadRunnable = threadRunnable;
        }

        @Override
        public void run() {
            try {
                // we hold the lock while the V8 runtime is created/attached to the thread so that
                // terminated(), which also takes the lock, doesn't try to release the runtime
                // before it even exists
                synchronized (v8LockerLock) {
                    // A thread started after an idle timeout reuses the runtime and has to take
                    // its lock. Both branches leave this thread holding the locker, and the
                    // finally hands it back for the next thread or terminated().
                    if (v8Runtime != null) {
                        v8Runtime.getLocker().acquire();
                    } else {
                        log.d("Creating V8 runtime...");
                        v8Runtime = V8.createV8Runtime();
                        log.d("V8 runtime created");
                    }
                    try {
                        originalThreadRunnable.run();
                    } finally {
                        v8Runtime.getLocker().release();
                    }
                }
            } catch (final Throwable e) {
                // The throwable is logged and swallowed, and the worker thread then ends.
                log.e("V8 worker thread threw uncaught exception", e);
                CrashlyticsWrapper.log("V8 worker thread threw uncaught exception");
                CrashlyticsWrapper.logException(e);
            }
        }

    }

}
