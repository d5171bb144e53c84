/*
 * Keeps a process-wide map from thread label to the id and name of the thread registered for it.
 * assertThread checks a thread id against that map. A mismatch is logged as an error, not thrown,
 * and execution goes on. nativeGetThreadId gives an int id from native code.
 */
package com.lorlevik.thingx.cordova.plugin.threads;

import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TGXThreadChecker {

    private static final TGXLogger log = new TGXLogger(TGXThreadChecker.class);

    private static final ConcurrentHashMap<TGXThreadLabel, TGXThreadInfo> threadMap = new ConcurrentHashMap<>();

    public static void addThreadInfo(TGXThreadLabel label, int threadId, String threadName) {

        TGXThreadInfo threadInfo = new TGXThreadInfo();
        threadInfo.setId(threadId);
        threadInfo.setName(threadName);

        // Registering a label again replaces its earlier entry.
        threadMap.put(label, threadInfo);

        log.i(label.toString() + " is " + threadInfo.getId() + " (" + threadInfo.getName() + ") ");
    }

    public static void assertThread(TGXThreadLabel assertLabel, int threadId ) {

        TGXThreadInfo info = threadMap.get(assertLabel);
        // A label that was never registered only logs a warning, so checks made before
        // registration pass silently.
        if (info == null) {
            log.w("Thread info not found for thread " + assertLabel.name());
            return;
        }

        if (threadId != info.getId() ) {

            String actualThreadLabel = "UNKNOWN";
            String actualThreadName = "N/A";
            // Reverse lookup to name the calling thread. The first entry with a matching id wins;
            // with no match the message shows UNKNOWN and N/A.
            for (Map.Entry<TGXThreadLabel, TGXThreadInfo> entry : threadMap.entrySet()) {
                TGXThreadInfo threadInfo = entry.getValue();
                if (threadInfo.getId() == threadId) {
                    actualThreadLabel = entry.getKey().name();
                    actualThreadName = threadInfo.getName();
                    break;
                }
            }

            log.e("ASSERT THREAD FAILED: code should be executed on thread " + assertLabel.name() +
                    " [" + threadMap.get(assertLabel).getId() + "] (" + threadMap.get(assertLabel).getName() + ")"    +
                    " but assert was called on thread " + actualThreadLabel + " [" + threadId + "] (" + actualThreadName + ")");
        }
    }

    public static native int nativeGetThreadId();
}
