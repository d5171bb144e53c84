/*
 * Runs work on an Activity's UI thread. runOnUiThreadIfNotDestroyed posts the work and returns at
 * once. The other public methods wrap a Runnable or Callable in a FutureTask, post it, and block
 * the caller until it finishes, with an optional timeout. All blocking variants share one private
 * method. It turns task failures back into exceptions on the calling thread.
 */
package com.lorlevik.thingx.cordova.plugin.tasks;

import android.app.Activity;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TGXDispatch {

    /**
     * Whether the activity is destroyed is checked when the work runs on the UI thread, not when
     * it is posted, so work queued before destruction is dropped.
     */
    public static void runOnUiThreadIfNotDestroyed(final Activity activity, final Runnable runnable) {
        activity.runOnUiThread(() -> {
            if (!activity.isDestroyed()) {
                runnable.run();
            }
        });
    }

    /**
     * The Runnable becomes a FutureTask with a null result. The timeout is null, so the wait is
     * unbounded and a TimeoutException cannot reach this catch.
     */
    public static void runOnUiThreadAndWaitForCompletion(Activity activity, Runnable runnable)
        throws InterruptedException, ExecutionException {
        try {
            callOnUiThread(activity, new FutureTask<Object>(runnable, null),
                    null, null);
        } catch (TimeoutException e) {
            throw new RuntimeException(e); // The exception is impossible
        }
    }

    public static void runOnUiThreadAndWaitForCompletion(Activity activity, Runnable runnable,
                        final long timeout, final TimeUnit timeUnit)
                        throws InterruptedException, ExecutionException, TimeoutException {
        callOnUiThread(activity, new FutureTask<Object>(runnable, null), timeout, timeUnit);
    }

    public static <T> T callOnUiThread(Activity activity, Callable<T> callable)
                        throws InterruptedException, ExecutionException {
        try {
            return callOnUiThread(activity, new FutureTask<>(callable), null, null);
        } catch (TimeoutException e) {
            throw new RuntimeException(e); // The exception is impossible
        }
    }

    public static <T> T callOnUiThread(Activity activity, Callable<T> callable,
                        long timeout, TimeUnit timeUnit)
                        throws InterruptedException, ExecutionException, TimeoutException {
        return callOnUiThread(activity, new FutureTask<>(callable), timeout, timeUnit);
    }

    /**
     * Posts the task, then waits for its result. If the caller is interrupted, cancel(false) stops
     * a task that has not started yet but does not interrupt one already running. A task failure
     * comes back as an ExecutionException. A RuntimeException cause is rethrown wrapped in a
     * RuntimeException. An Error or other non-Exception cause is wrapped in an Error. A checked
     * cause, or no cause, rethrows the ExecutionException itself. For example, an
     * IllegalStateException thrown by the callable reaches the caller as
     * RuntimeException(ExecutionException(IllegalStateException)).
     */
    private static <T> T callOnUiThread(Activity activity, FutureTask<T> futureTask,
                        Long timeout, TimeUnit timeUnit)
                        throws InterruptedException, ExecutionException, TimeoutException {
        activity.runOnUiThread(futureTask);
        try {
            // A timed-out get throws TimeoutException without cancelling the task, so the work may
            // still run later on the UI thread.
            if (timeout != null) {
                return futureTask.get(timeout, timeUnit);
            } else {
                return futureTask.get();
            }
        } catch (InterruptedException interruptedException) {
            futureTask.cancel(false);
            throw interruptedException;
        } catch (ExecutionException executionException) {
            Throwable exceptionCause = executionException.getCause();
            if (exceptionCause != null) {
                if (exceptionCause instanceof Exception) {
                    if (exceptionCause instanceof RuntimeException) {
                        throw new RuntimeException(executionException);
                    }
                } else {
                    throw new Error(executionException);
                }
            }
            throw executionException;
        }
    }
}
