package com.lorlevik.thingx.cordova.plugin.utils;

import android.util.Log;

import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A ThreadFactory that creates InterruptDelayingThreads. Code running on such a thread can use
 * {@link #delayInterrupts(Object)} to hold back interrupts while in a critical region, and
 * {@link #allowInterrupts(Object)} to let them through again; the returned InterruptControl restores
 * the previous state when closed.
 */
public final class InterruptDelayingThreadFactory implements ThreadFactory {

    private static final TGXLogger log = new TGXLogger(InterruptDelayingThread.class);

    private final String prefix;
    /**
     * Starts at 0 and is incremented before use, so the first thread is "prefix-1". It is atomic
     * so that concurrent newThread calls get distinct numbers.
     */
    private final AtomicInteger threadNumber = new AtomicInteger();

    public InterruptDelayingThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Returns a new, unstarted InterruptDelayingThread named after the prefix and a running number.
     */
    @Override
    public Thread newThread(Runnable r) {
        InterruptDelayingThread ret = new InterruptDelayingThread(r);
        ret.setName(prefix + "-" + threadNumber.incrementAndGet());
        return ret;
    }

    /**
     * Delay the delivery of Interrupt requests for the current thread if the current thread is an InterruptDelayingThread.
     * Returns null if the current thread is not an InterruptDelayingThread or already delays interrupts.
     */
    public static InterruptControl delayInterrupts(Object context) {
        return newInterruptControl(true, context);
    }

    /**
     * Deliver any Interrupt requests made over to the current point in time of the current thread, if the current thread is an
     * InterruptDelayingThread, allowing new interrupts from this point onwards.
     * Returns null if the current thread is not an InterruptDelayingThread or already allows interrupts.
     */
    public static InterruptControl allowInterrupts(Object context) {
        return newInterruptControl(false, context);
    }

    /**
     * Returns null when the thread is already in the requested state. For example, a delay region
     * nested inside another gets null, and try-with-resources skips null, so the inner region
     * cannot end the outer one early.
     */
    private static InterruptControl newInterruptControl(boolean delay, Object context) {
        Thread currentThread = Thread.currentThread();
        if (currentThread instanceof InterruptDelayingThread) {
            InterruptDelayingThread interruptDelayingThread = (InterruptDelayingThread) Thread.currentThread();
            if (delay != interruptDelayingThread.isDelayingInterrupts()) {
                return new InterruptControl(delay, context);
            } else {
                log.log(Log.VERBOSE, "Not creating InterruptControl(%s,%s) - already in requested state", delay, context);
            }
        } else {
            // Asking to delay on an ordinary thread means the region is unprotected, hence the
            // warning. Allowing on one changes nothing, so it only logs at debug.
            log.log(delay ? Log.WARN : Log.DEBUG,
                    "Attempt to construct InterruptControl(%s,%s) on non-InterruptDelayingThread %s",
                    delay, context, currentThread.getName());
        }

        return null;
    }

    public static final class InterruptControl implements AutoCloseable {

        private final boolean delayInterrupts;
        private final Object context;
        private final InterruptDelayingThread interruptDelayingThread;

        /**
         * Must be created on the thread it controls, because it binds to the current thread. Close
         * it on that same thread too, since delaying clears the calling thread's interrupt flag.
         */
        private InterruptControl(boolean delayInterrupts, Object context) {
            this.delayInterrupts = delayInterrupts;
            this.context = context;
            interruptDelayingThread = (InterruptDelayingThread) Thread.currentThread();
            interruptDelayingThread.setDelayingInterrupts(delayInterrupts, "begin", context);
        }

        @Override
        public void close() {
            // Sets the opposite state rather than a saved one. This is correct only because a
            // control is created just when the state actually changes.
            interruptDelayingThread.setDelayingInterrupts(!delayInterrupts, "end", context);
        }
    }

    /**
     * A {@link Thread} that allows interrupt delaying: while interrupts are delayed, an interrupt request is stored
     * and delivered to the thread as soon as interrupt delay is disabled.
     */
    private static final class InterruptDelayingThread extends Thread {

        private final static TGXLogger log = new TGXLogger(InterruptDelayingThread.class);

        private boolean delayingInterrupts;
        private boolean hasDelayedInterrupt;
        private final Object lock = new Object();

        InterruptDelayingThread(Runnable r) {
            super(r);
        }

        boolean isDelayingInterrupts() {
            return delayingInterrupts;
        }

        /**
         * @param delaying - True to delay interrupts, False to resume interrupts. An interrupt called while delaying
         *                   interrupts will be stored, and will interrupt when resumed.
         * @param op - Only used for logging
         * @param context - Only used for logging
         */
        void setDelayingInterrupts(boolean delaying, String op, Object context) {
            if (delaying != delayingInterrupts) {
                synchronized (lock) {
                    delayingInterrupts = delaying;
                    log.log(Log.VERBOSE, "%s: setDelayingInterrupts(%s,%s,%s)", getName(), delaying, op, context);
                    if (delaying) {
                        // delete existing interrupt, if present
                        if (interrupted()) {
                            log.log(Log.DEBUG, "%s: clearing existing interrupt and delaying it", getName());
                            hasDelayedInterrupt = true;
                        }
                    } else if (hasDelayedInterrupt) {
                        log.log(Log.DEBUG, "%s: applying delayed interrupt now", getName());
                        // super.interrupt() bypasses the override below, so the stored interrupt
                        // is delivered even though it was recorded while delaying.
                        super.interrupt();
                        hasDelayedInterrupt = false;
                    } else {
                        hasDelayedInterrupt = false;
                    }
                }
            }
        }

        @Override
        public void interrupt() {
            // Shares the lock with setDelayingInterrupts, so an interrupt racing a state change is
            // either stored or delivered, never dropped.
            synchronized (lock) {
                if (delayingInterrupts) {
                    log.log(Log.DEBUG, "%s: delaying interrupt", getName());
                    hasDelayedInterrupt = true;
                } else {
                    log.log(Log.DEBUG, "%s: interrupting without delay", getName());
                    super.interrupt();
                }
            }
        }
    }

}
