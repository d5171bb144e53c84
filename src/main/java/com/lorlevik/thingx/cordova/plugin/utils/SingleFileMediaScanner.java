package com.lorlevik.thingx.cordova.plugin.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;

/**
 * Has the media scanner scan one file, so that it shows up in other apps (e.g. over MTP). The
 * scan starts in the constructor; the connection is closed when it is done.
 */
public final class SingleFileMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private static final TGXLogger log = new TGXLogger(SingleFileMediaScanner.class);

    private final MediaScannerConnection connection;
    private final String path;

    public SingleFileMediaScanner(Context context, String absolutePath) {
        path = absolutePath;
        connection = new MediaScannerConnection(context.getApplicationContext(), this);
        connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        connection.scanFile(path, null);
    }

    @Override
    public void onScanCompleted(String scannedPath, Uri uri) {
        log.log(Log.DEBUG, "Media scan of %s completed: %s", scannedPath, uri);
        connection.disconnect();
    }
}
