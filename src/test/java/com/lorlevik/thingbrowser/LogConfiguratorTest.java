/*
 * Checks the app's log file in the shared Documents folder, in a subfolder named after the app.
 * The log is created at start and handed to the media scanner. It is kept across a restart while
 * it is at most 1 MiB. At the first start after it passes 1 MiB it becomes logfile-previous.txt
 * and a new log is begun. Between restarts the test ends the app process, so no capture is writing
 * while it grows the file. At the end it reads the previous log back through the file provider.
 */
package com.lorlevik.thingbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.Environment;

import com.lorlevik.stubs.media.ShadowRecordingMediaScannerConnection;
import com.lorlevik.thingx.cordova.plugin.cordova.WebViewDownloadHandler;
import com.lorlevik.vuforiaview.R;

import java.util.Arrays;
import java.util.Collections;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(FreshProcessTestRunner.class)
@Config(shadows = ShadowRecordingMediaScannerConnection.class)
public class LogConfiguratorTest {

    /**
     * Appends 19-byte lines while a whole line still fits, then the part of one line that reaches
     * the length. For an empty file and a length of 40, that is two lines (38 bytes) and then 2
     * bytes.
     */
    private static void grow(File file, long length) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            byte[] line = "I/Test: a log line\n".getBytes();
            while (file.length() + line.length <= length) {
                out.write(line);
                out.flush();
            }
            // Math.max keeps the count at zero when the file is already at or past the length.
            out.write(line, 0, (int) Math.max(0, length - file.length()));
        }
        // What the app's log capture added before it ended is cut to the length.
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Cuts off whatever the app's capture wrote in between, so the file is exactly the
            // length asked for.
            out.setLength(length);
        }
    }

    @Test
    public void theLogIsKeptInDocumentsAndRotatesAtAStartOnceItPassesItsSize() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), app.getString(R.string.app_name));
        File log = new File(folder, "logfile.txt");
        File previous = new File(folder, "logfile-previous.txt");
        assertTrue(log.isFile());
        // A new log is made known to other apps.
        assertEquals(Collections.singletonList(log.getAbsolutePath()), ShadowRecordingMediaScannerConnection.getScannedPaths());

        // Ending the process waits for the log capture to finish, so the growth below is the only
        // writer.
        FreshProcessTestRunner.endAppProcess();
        grow(log, 1024 * 1024);
        FreshProcessTestRunner.restartAppProcess();
        // Exactly 1 MiB is not past the size, so this start keeps the log in place.
        assertFalse(previous.exists());

        FreshProcessTestRunner.endAppProcess();
        grow(log, 1024 * 1024 + 1);
        FreshProcessTestRunner.restartAppProcess();
        // One byte over, and the whole file moves to the previous log with its length unchanged. A
        // new, short log replaces it.
        assertEquals(1024 * 1024 + 1, previous.length());
        assertTrue(log.isFile());
        assertTrue(log.length() < 1024);
        // In order: the log made at the first start, then the moved previous log and the new log
        // at the rotating start.
        assertEquals(Arrays.asList(log.getAbsolutePath(), previous.getAbsolutePath(), log.getAbsolutePath()),
                ShadowRecordingMediaScannerConnection.getScannedPaths());

        // Other apps get the logs through the app's file provider.
        Uri shared = WebViewDownloadHandler.getContentUri(app, Uri.fromFile(previous));
        // The provider's documents root covers the app's folder in Documents, so the file name
        // follows it directly.
        assertEquals("content://com.lorlevik.vuforiaview.provider.file/documents/logfile-previous.txt", shared.toString());
        try (InputStream in = app.getContentResolver().openInputStream(shared)) {
            assertEquals(previous.length(), in.readAllBytes().length);
        }
    }
}
