// Stand-in for Android's media scanner, which does not run under Robolectric: a connection
// connects at once, and each file it is asked to scan is noted (in order) and reported scanned to
// the client, as the scanner does.
package com.lorlevik.stubs.media;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaScannerConnection.class)
public class ShadowRecordingMediaScannerConnection {
    private static final List<String> scannedPaths = new ArrayList<>();

    @RealObject
    private MediaScannerConnection realConnection;
    private boolean connected;

    public static synchronized List<String> getScannedPaths() {
        return new ArrayList<>(scannedPaths);
    }

    @Resetter
    public static synchronized void reset() {
        scannedPaths.clear();
    }

    private MediaScannerConnection.MediaScannerConnectionClient client() {
        return ReflectionHelpers.getField(realConnection, "mClient");
    }

    @Implementation
    protected void connect() {
        connected = true;
        if (client() != null) {
            client().onMediaScannerConnected();
        }
    }

    @Implementation
    protected void disconnect() {
        connected = false;
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    @Implementation
    protected void scanFile(String path, String mimeType) {
        if (!connected) {
            throw new IllegalStateException("not connected to MediaScannerService");
        }
        synchronized (ShadowRecordingMediaScannerConnection.class) {
            scannedPaths.add(path);
        }
        if (client() != null) {
            client().onScanCompleted(path, Uri.parse("content://media/external/file/" + scannedPaths.size()));
        }
    }
}
