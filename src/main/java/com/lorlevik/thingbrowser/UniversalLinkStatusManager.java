/*
 * Tracks whether a fixed ping URL answers a HEAD request with 200, probing it on a background
 * thread. A single shared instance comes from getInstance. Each check interrupts any earlier probe
 * thread still referenced and starts a new one. Once a probe succeeds, the flag stays true and
 * later checks return at once. isUniversalLinkAvailable reports false until a probe has succeeded.
 */
package com.lorlevik.thingbrowser;

import android.content.Context;
import android.util.Log;

import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.utils.NamedThreadFactory;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ThreadFactory;

public class UniversalLinkStatusManager {

    private static final TGXLogger log = new TGXLogger(UniversalLinkStatusManager.class);

    private static final String UNIVERSAL_LINK_URL = "https://links.example/command/ping";

    private static final ThreadFactory threadFactory =
            new NamedThreadFactory(UniversalLinkStatusManager.class.getSimpleName() + ".checkUniversalLinkAvailability");

    /**
     * Created on the first getInstance call.
     */
    private static UniversalLinkStatusManager universalLinkStatusManager;

    /**
     * Held weakly so a finished thread can be collected; get() returns null after that.
     */
    private static WeakReference<Thread> workerThreadRef;

    /**
     * Volatile so the write made by the probe thread is seen by callers on other threads. It only
     * ever changes from false to true.
     */
    private volatile boolean universalLinkAvailable = false;

    /**
     * Both timeouts are in milliseconds, 10 seconds each.
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 10000;

    /**
     * HEAD fetches the status code without downloading a body.
     */
    private static final String REQUEST_METHOD = "HEAD";

    public static UniversalLinkStatusManager getInstance() {
        if (universalLinkStatusManager == null) {
            universalLinkStatusManager = new UniversalLinkStatusManager();
        }

        return universalLinkStatusManager;
    }

    public boolean isUniversalLinkAvailable() {
        return this.universalLinkAvailable;
    }

    public void checkUniversalLinkAvailability(Context appContext) {

        if (universalLinkAvailable) {
            // If it's available once, then keep using it.
            return;
        }

        if (!TGXUtils.isNetworkAvailable(appContext)) {
            /*
                Skip the check if the network is not available.
             */
            return;
        }

        if (workerThreadRef != null) {

            /*
                If there is an old worker thread lying around,
                best to just stop it.
             */

            Thread oldWorkerThread = workerThreadRef.get();
            if (oldWorkerThread != null) {
               // The interrupt is only a request, and the lambda does not check it, so the old
               // probe may still complete and set the flag.
               oldWorkerThread.interrupt();
            }

        }

        Thread workerThread = threadFactory.newThread(() -> {

            try {
                HttpURLConnection connection = (HttpURLConnection) TGXUtils.openConnection(new URL(UNIVERSAL_LINK_URL));
                connection.setRequestMethod(REQUEST_METHOD);
                TGXUtils.setUserAgent(connection);
                connection.setInstanceFollowRedirects(true);
                connection.setReadTimeout(READ_TIMEOUT);
                connection.setConnectTimeout(CONNECTION_TIMEOUT);

                // Redirects are followed, so the final response code is the one compared. Any
                // result other than 200 leaves the flag unchanged rather than resetting it.
                boolean available = TGXUtils.getResponseCode(connection) == HttpURLConnection.HTTP_OK;
                if (available) {
                    universalLinkAvailable = true;
                }
                log.log(Log.INFO, "Universal link available: %s", available);
            } catch (IOException ioe) {
                log.log(Log.INFO, ioe, "Unable to reach universal link server %s", UNIVERSAL_LINK_URL);
                // Restores the thread's interrupt status when the exception came from an
                // interrupt.
                TGXUtils.interruptThreadIfAppropriate(ioe);
            }

        });

        workerThreadRef = new WeakReference<>(workerThread);
        workerThread.start();
    }

}
