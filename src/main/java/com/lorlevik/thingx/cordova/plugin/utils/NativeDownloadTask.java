/*
 * Downloads a URL on a small shared thread pool and hands the open stream and its length to a
 * native peer identified by a long handle. doDownload builds a task, wraps it in a DownloadFuture
 * and submits it under the class lock to a pool created on first use. It then gives the native
 * side an action that cancels that future. Each task reports success through consumeStream,
 * failure through onFailureNative with a JSON error, or cancellation through onCancelNative, and
 * then releases its native peer with disposeNative. cancelAll shuts the pool down, reports queued
 * tasks as cancelled and clears the pool, so the next doDownload creates a new one.
 */
package com.lorlevik.thingx.cordova.plugin.utils;

import android.content.Context;
import android.util.Log;

import com.lorlevik.thingx.cordova.plugin.core.CrashlyticsWrapper;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable that downloads file data, passing the stream to native code
 */
final class NativeDownloadTask implements Runnable {
    private static final TGXLogger log = new TGXLogger(NativeDownloadTask.class);
    /**
     * Guarded by the class lock; null until the first download and again after cancelAll.
     */
    private static ThreadPoolExecutor sExecutor = null;
    private static final ThreadFactory sThreadFactory = new NamedThreadFactory("NativeDownloader");


    private static final int MAX_DOWNLOAD_THREADS = 4;

    static void doDownload(Context context, String url, long callback) {
        NativeDownloadTask task = new NativeDownloadTask(context, url, callback);
        try {
            DownloadFuture f = new DownloadFuture(task);
            // The class lock makes creating and using the executor atomic with respect to
            // cancelAll, which swaps the field to null under the same lock.
            synchronized (NativeDownloadTask.class) {
                ThreadPoolExecutor executor = getOrCreateExecutor();
                executor.execute(f);
            }
            // Registered after submission, so the download may already be running when native code
            // receives the action; cancel(true) interrupts a running worker, and run() reports
            // that as a cancellation when the interrupt surfaces as an InterruptedException or a
            // non-timeout InterruptedIOException.
            task.registerCancellationAction(() -> {
                boolean cancelled = f.cancel(true);
                log.log(Log.DEBUG,
                      "Cancellation of download of %s requested by native code; cancelled=%s", url, cancelled);
            });
        } catch (RejectedExecutionException e) {
            // The pool refused the job, so the task is reported as cancelled rather than failed;
            // onCancel also disposes the native peer.
            log.i("Download request for " + url + " rejected", e);
            task.onCancel();
        } catch (Throwable t) {
            // run() will never execute for this task, so the peer is disposed here after the
            // failure is reported.
            task.onFailure(t);
            task.disposeNative();
            CrashlyticsWrapper.log("Unchecked exception while submitting download job for " + url);
            CrashlyticsWrapper.logException(t);
        }
    }

    static void cancelAll() {
        ThreadPoolExecutor executor;
        List<Runnable> cancelled;
        log.d("Cancelling all outstanding download requests...");
        synchronized (NativeDownloadTask.class) {
            executor = sExecutor;
            if (executor == null) {
                return;
            }
            // shutdownNow interrupts running workers and returns the jobs still queued; those
            // never ran, so their native peers learn of the cancellation in the loop below.
            cancelled = executor.shutdownNow();
            sExecutor = null;
        }
        for (Runnable r : cancelled) {
            if (r instanceof DownloadFuture) {
                NativeDownloadTask task = ((DownloadFuture) r).task;
                task.onCancel();
            }
        }
        try {
            log.d("Waiting for download requests to be terminated...");
            // Waits at most 1.5 seconds outside the lock, so doDownload can create a fresh pool
            // meanwhile; running downloads finish through run()'s interrupt handling.
            if (executor.awaitTermination(1500L, TimeUnit.MILLISECONDS)) {
                log.d("All download requests cancelled");
            } else {
                log.w("Wait for downloads in progress to terminate timed out");
            }
        } catch (InterruptedException e) {
            log.e("Wait for downloads to terminate was interrupted", e);
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The native methods are synchronized on the task, so calls from the submitting thread, the
     * worker and finalize never overlap on one task.
     */
    private synchronized native void consumeStream(InputStream inputStream, long contentLen) throws Exception;

    private synchronized native void onFailureNative(String errorJSON);

    private synchronized native void onCancelNative();

    private synchronized native void disposeNative();

    private synchronized native void registerCancellationAction(Runnable cancelAction);

    private static ThreadPoolExecutor getOrCreateExecutor() {
        if (sExecutor == null) {
            // Core and maximum size are equal and the queue is unbounded, so at most four
            // downloads run at once and the rest wait in order.
            sExecutor = new ThreadPoolExecutor(MAX_DOWNLOAD_THREADS, MAX_DOWNLOAD_THREADS,
                  1L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), sThreadFactory);
            // Lets idle workers exit after one second, so an unused pool holds no threads.
            sExecutor.allowCoreThreadTimeOut(true);
        }
        return sExecutor;
    }


    private final Context context;
    private final String url;
    /**
     * Handle to the native peer received as the callback argument; the Java code here only stores
     * it.
     */
    private long nativeObj;

    /** What the pool queues for a task, so that cancelAll can reach a task that has not started. */
    private static final class DownloadFuture extends FutureTask<Void> {
        final NativeDownloadTask task;

        DownloadFuture(NativeDownloadTask task) {
            super(task, null);
            this.task = task;
        }
    }

    private NativeDownloadTask(Context context, String url, long callback) {
        this.context = context;
        this.url = url;
        this.nativeObj = callback;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void finalize() throws Throwable {
        // Releases the native peer when the task is garbage collected.
        disposeNative();
        super.finalize();
    }

    @Override
    public void run() {
        log.log(Log.DEBUG, "Starting download of: %s", url);
        // A one-element array lets getInputStream hand back the content length as an out
        // parameter; -1 remains if the call does not set it.
        long[] contentLen = new long[] { -1L };
        try (InputStream inputStream = TGXUtils.getInputStream(context, new URL(url), contentLen)) {
            log.log(Log.DEBUG, "Got input stream for %s", url);
            consumeStream(inputStream, contentLen[0]);
            log.log(Log.DEBUG, "Download of %s succeeded", url);
        } catch (Throwable t) {
            // An interrupt from cancel(true) or shutdownNow ends the download as a cancellation,
            // while a timeout InterruptedIOException falls to the failure branch; the interrupt
            // flag is set again for the pool thread.
            if (t instanceof InterruptedException || TGXUtils.isNonTimeoutInterruptedIOException(t)) {
                onCancel();
                Thread.currentThread().interrupt();
            } else {
                onFailure(t);
                // Suspicious exception types.
                if (t instanceof Exception && !(t instanceof RuntimeException)) {
                    // No action - this is a checked exception
                } else if (t instanceof IllegalStateException) {
                    log.e("Suspicious IllegalStateException while downloading " + url, t);
                } else {
                    // Errors and unchecked exceptions other than IllegalStateException also go to
                    // crash reporting, while checked ones such as IOException are only logged by
                    // onFailure.
                    CrashlyticsWrapper.log("Unchecked exception while downloading " + url);
                    CrashlyticsWrapper.logException(t);
                }
            }
        } finally {
            // Runs on every path, so the peer is released after success, failure or cancellation.
            disposeNative();
        }
    }

    private void onCancel() {
        try {
            log.log(Log.DEBUG, "Download of %s cancelled", url);
            onCancelNative();
        } finally {
            // The finally block disposes the peer even if onCancelNative throws.
            disposeNative();
        }
    }

    private void onFailure(Throwable t) {
        log.e("Download of " + url + " failed", t);
        JSONObject errorJSON = toJSON(t);
        onFailureNative(errorJSON.toString());
    }

    private static JSONObject toJSON(Throwable t) {
        JSONObject json;
        try {
            if (t instanceof TGXUtils.HttpResponseException) {
                TGXUtils.HttpResponseException hre = (TGXUtils.HttpResponseException) t;
                if (hre.extraInformation != null) {
                    try {
                        json = new JSONObject(hre.extraInformation);
                    } catch (JSONException e) {
                        log.w("HttpResponseException: extra info was not JSON object", e);
                        json = new JSONObject();
                        json.put("errorCode", "twx-dt-SERVER_ERROR_JSON_INVALID");
                        json.put("message", hre.extraInformation);
                    }
                } else {
                    json = new JSONObject();
                }
                // Example: extraInformation {"message":"x"} with status 404 becomes
                // {"message":"x","errorCode":"twx-dt-OTHER_HTTP_ERROR","httpStatusCode":404}; a
                // non-empty errorCode sent by the server is kept.
                String error = json.optString("errorCode", null);
                if (error == null || error.isEmpty()) {
                    json.put("errorCode", "twx-dt-OTHER_HTTP_ERROR");
                }
                json.put("httpStatusCode", hre.httpResponseCode);
            } else {
                json = new JSONObject();
                json.put("errorCode", "twx-dt-OTHER_DOWNLOAD_ERROR");
                json.put("exceptionClass", t.getClass().getName());
                json.put("message", t.getMessage());
            }
        } catch (JSONException e) {
            log.e("toJSON: unexpected JSONException", e);
            // Falls back to an empty object so the native side still receives parseable JSON.
            json = new JSONObject();
        }

        return json;
    }
}
