/*
 * Copies the device's logcat output into a text file in a folder named after the app inside the
 * shared public Documents directory, and lists that file together with its one archived
 * predecessor. prepareLogging finds the file and moves it to the archive name when it is larger
 * than 1 MiB. It then makes sure the file exists, asks the media scanner to index any file it
 * created, and hands the file to a background task that appends logcat lines. The static
 * logCatRunner future is the shared state that stops a second capture from starting while one is
 * still running.
 */
package com.lorlevik.thingbrowser;

import android.content.Context;
import android.os.Environment;

import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.core.TGXUtils;
import com.lorlevik.thingx.cordova.plugin.utils.NamedThreadFactory;
import com.lorlevik.thingx.cordova.plugin.utils.SingleFileMediaScanner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class LogConfigurator {

    private static final TGXLogger log = new TGXLogger(LogConfigurator.class);

    private static final String LOG_FILE_NAME = "logfile.txt";

    private static final String ARCHIVE_LOG_FILE_NAME = "logfile-previous.txt";

    /**
     * The limit is 1 MiB. It is checked only when prepareLogging runs, so the file can grow past
     * it during a long capture.
     */
    private static final long MAX_LOG_FILE_SIZE = 1024 * 1024;

    /**
     * One worker thread and an unbounded queue mean captures run one at a time, and extra
     * submissions wait instead of being rejected.
     */
    private static final ExecutorService threadPool = new ThreadPoolExecutor(
                                                                        1, 1,
                                                                        0L, TimeUnit.MILLISECONDS,
                                                                        new LinkedBlockingQueue<Runnable>(),
                                                                        new NamedThreadFactory("LogCatCollector"));


    /**
     * Null until the first capture is submitted. Once the logcat reader ends or fails, isDone()
     * turns true and a new capture may start.
     */
    private static Future<?> logCatRunner;

    public static void prepareLogging(Context context) {

        // Repeated calls while a capture is still reading logcat return here without doing
        // anything.
        if (logCatRunner != null && !logCatRunner.isDone()) {
            return;
        }

        File logFile = getLogFile(context);
        // Null when external storage is not mounted or the public Documents directory could not be
        // obtained.
        if (logFile == null) {
            return;
        }

        // Example: a 1,100,000-byte file exceeds 1,048,576 bytes and is renamed to the archive.
        // The old archive is deleted first so the rename has a free target, and the archive is
        // then rescanned so it stays visible.
        if (logFile.length() > MAX_LOG_FILE_SIZE) {
            File logFileArchive = getArchiveFile(context);
            logFileArchive.delete();
            logFile.renameTo(logFileArchive);
            new SingleFileMediaScanner(context, logFileArchive.getAbsolutePath());
        }

        // Existence must be read before the open below, because opening in append mode creates the
        // file and would hide that it is new.
        boolean logFileExisted = logFile.exists();
        try {
            // Opening for append and closing at once creates the file if it is missing, without
            // truncating existing content.
            new FileOutputStream(logFile, true).close();
        } catch (IOException ioe) {
            log.e("Failed to create or open log file", ioe);
            TGXUtils.interruptThreadIfAppropriate(ioe);
            return;
        }

        if (!logFileExisted) {
            /*
                  The log file has just been created, so let the media
                  scanner pick it up.
             */
            new SingleFileMediaScanner(context, logFile.getAbsolutePath());
        }

        log.d("Log capture starting...");

        // The future is kept so that the guard at the top can tell whether this capture is still
        // running.
        logCatRunner = threadPool.submit(new LogCatRunnable(logFile));

    }

    static File getLogFile(Context context) {
        File outputDir = getApplicationOutputDirectory(context);
        if (outputDir == null) {
            return null;
        }

        return new File(outputDir, LOG_FILE_NAME);
    }

    static File getArchiveFile(Context context) {
        File outputDir = getApplicationOutputDirectory(context);
        if (outputDir == null) {
            return null;
        }

        return new File(outputDir, ARCHIVE_LOG_FILE_NAME);
    }

    /**
     * Returns only the files that exist, the current log before the archive. The result is empty
     * when storage is unavailable or no log has been written.
     */
    static Collection<File> getLogFiles(Context context) {

        Collection<File> resultSet = new ArrayList<>(2);

        File getLogFile[] = {
                getLogFile(context),
                getArchiveFile(context)
        };

        for (File logFile: getLogFile) {
            if (logFile != null && logFile.exists()) {
                resultSet.add(logFile);
            }
        }

       return resultSet;
    }

    private static File getApplicationOutputDirectory(Context context) {

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            log.e("getApplicationOutputDirectory: External storage is not currently mounted");
            return null;
        }

        File documentsDirectory;

        try {
            documentsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        } catch (Exception e) {
            log.e("Failed to get external storage public directory", e);
            return null;
        }

        String sharedDir = TGXUtils.getString(context, R.string.app_name);

        File outputDir = new File(documentsDirectory, sharedDir);

        // Creates the app folder and any missing parents on first use. If the folder already
        // exists, nothing changes and the same directory is returned.
        outputDir.mkdirs();

        return outputDir;
    }

    private static final class LogCatRunnable implements Runnable {

        /**
         * The order matches the steps in run(). The index moves forward after each step succeeds,
         * so at an exception it names the failed step. For example, if exec throws, the index is
         * still 1, giving "Cannot start logcat process"; if closing the reader throws, the index
         * is 4.
         */
        private static final String errorMessages[] = {
                "Cannot open log output stream",
                "Cannot start logcat process",
                "Cannot open logcat input stream",
                "Error while reading from logcat",
                "Cannot close logcat input stream",
                "Cannot close log output stream"
        };

        private final File outputFile;

        LogCatRunnable(File outputFile) {
            this.outputFile = outputFile;
        }

        @Override
        public void run() {

            // Index into errorMessages, advanced as each step succeeds
            int errorMessageId = 0;
            // The file is opened for append again here, separately from the create-only open in
            // prepareLogging.
            try (FileOutputStream outputStream = new FileOutputStream(outputFile, true);
                 /*
                    Just open the output stream for append.  Sure, opening an stream for
                    appending can be inefficient but carry on.
                  */

                 PrintStream out = new PrintStream(outputStream)) {

                ++errorMessageId;

                // Without -d, logcat keeps streaming, so the read loop below normally runs for as
                // long as the process lives.
                Process process = Runtime.getRuntime().exec(new String[]{"logcat"});

                ++errorMessageId;

                try (InputStreamReader reader = new InputStreamReader(process.getInputStream());
                     BufferedReader input = new BufferedReader(reader)) {

                    log.d ("Log capture started");

                    ++errorMessageId;

                    // readLine returns null only when the logcat stream ends.
                    for (String line; (line = input.readLine()) != null; ) {
                        // Blank lines are dropped.
                        if (line.length() > 0) {
                            out.println(line);
                        }
                    }

                    ++errorMessageId;

                }

                ++errorMessageId;

            } catch (Exception e) {
                log.e(errorMessages[errorMessageId], e);
            }

        }
    }
}
