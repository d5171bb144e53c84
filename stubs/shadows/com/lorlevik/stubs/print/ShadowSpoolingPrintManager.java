// Stand-in for Android's print spooler, which does not run under Robolectric: PrintManager.print
// runs the app's document adapter as the spooler does (start, layout, write into a file, finish)
// and keeps each job's name, document info and written bytes for the test to look at.
package com.lorlevik.stubs.print;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(PrintManager.class)
public class ShadowSpoolingPrintManager {

    /** A job as the spooler got it from the app. */
    public static final class SpooledJob {
        public final String name;
        public PrintDocumentInfo info;
        public byte[] document;
        public CharSequence failure;

        SpooledJob(String name) {
            this.name = name;
        }
    }

    private static final List<SpooledJob> jobs = new ArrayList<>();

    public static synchronized List<SpooledJob> getJobs() {
        return new ArrayList<>(jobs);
    }

    @Resetter
    public static synchronized void reset() {
        jobs.clear();
    }

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        SpooledJob job = new SpooledJob(printJobName);
        PrintAttributes printAttributes = attributes != null ? attributes : new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("default", "default", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        documentAdapter.onStart();
        documentAdapter.onLayout(null, printAttributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                job.info = info;
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                job.failure = error;
            }
        }, new Bundle());
        if (job.info != null) {
            try {
                File file = File.createTempFile("spooled", ".pdf");
                try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(file,
                        ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE)) {
                    // The file is read as soon as onWrite returns, unlike the real spooler, which
                    // waits for onWriteFinished or onWriteFailed, so an adapter that writes later
                    // leaves the bytes empty; a write failure is recorded but the bytes are still
                    // kept.
                    documentAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                            new PrintDocumentAdapter.WriteResultCallback() {
                                @Override
                                public void onWriteFinished(PageRange[] pages) {
                                }

                                @Override
                                public void onWriteFailed(CharSequence error) {
                                    job.failure = error;
                                }
                            });
                }
                job.document = Files.readAllBytes(file.toPath());
                file.delete();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        documentAdapter.onFinish();
        synchronized (ShadowSpoolingPrintManager.class) {
            jobs.add(job);
        }
        // Always returns null, unlike PrintManager, which hands back the PrintJob it created on
        // success.
        return null;
    }
}
