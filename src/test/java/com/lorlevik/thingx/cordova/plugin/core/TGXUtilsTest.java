/*
 * Tests TGXUtils helpers with Robolectric's application context: reading streams from asset and
 * raw-resource URLs, reading UTF-8 over HTTP from a loopback HttpServer, how a failed HTTP answer
 * surfaces both when thrown directly and through a future, interrupting a cancelled load,
 * manufacturer checks, canonical path containment, deleting downloaded data-set files and a
 * callback context that reports every result it sends. Each test that creates a server or an
 * executor stops it in its finally block.
 */
package com.lorlevik.thingx.cordova.plugin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;

import com.lorlevik.thingx.cordova.plugin.armanagement.TGXAndroidPlatformDelegate;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import java9.util.concurrent.CompletableFuture;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class TGXUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void getInputStreamServesAssetAndRawUrls() throws IOException {
        assertTrue(readAsUtf8(new URL("file:///android_asset/www/ScanningExperience/index.html")).contains("<html"));
        // file:///raw/<name>.<ext> is the raw resource <name>; the two brochure files differ only in the extension.
        assertTrue(readAsUtf8(new URL("file:///raw/get_the_gallery_thingmark_html.html")).startsWith("<!DOCTYPE html>"));
        assertTrue(readAsUtf8(new URL("file:///raw/get_the_gallery_thingmark_pdf.pdf")).startsWith("%PDF-"));
    }

    @Test
    public void nonSuccessAnswerFailsWithHttpResponseExceptionCarryingItsStatus() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The body holds a non-ASCII character, so a wrong decoding would fail the equality below.
        server.createContext("/user", exchange -> answer(exchange, 200, "{\"name\":\"Zoë\"}"));
        server.createContext("/procedure.json", exchange -> answer(exchange, 404, "no such procedure"));
        server.start();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // A 200 answer comes back as the body text decoded as UTF-8.
            assertEquals("{\"name\":\"Zoë\"}", TGXUtils.readAsUtf8String(context, new URL(base + "/user")));

            URL missing = new URL(base + "/procedure.json");
            try {
                TGXUtils.readAsUtf8String(context, missing);
                fail("404 read as content");
            } catch (TGXUtils.HttpResponseException e) {
                assertEquals(404, e.httpResponseCode);
                assertEquals("no such procedure", e.extraInformation);
            }
            // As a load on a worker reports it: the root cause of the failed future carries the status.
            Throwable failure = TGXUtils.supplyAsyncInterruptibly(
                    TGXUtils.asSupplier(() -> TGXUtils.readAsUtf8String(context, missing)), executor)
                .handle((content, throwable) -> throwable).get(10, TimeUnit.SECONDS);
            // handle passes on the future's failure as is; getRootCause follows the cause chain
            // down to the HttpResponseException, whatever wrapper the future put around it.
            Throwable rootCause = TGXUtils.getRootCause(failure);
            assertTrue(String.valueOf(rootCause), rootCause instanceof TGXUtils.HttpResponseException);
            assertEquals(404, ((TGXUtils.HttpResponseException) rootCause).httpResponseCode);
        } finally {
            executor.shutdownNow();
            server.stop(0);
        }
    }

    @Test
    public void cancellingAnInterruptibleLoadInterruptsItsWorker() throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch interrupted = new CountDownLatch(1);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // The task signals it has started, then sleeps 30 seconds; only an interrupt makes it
            // count down the second latch.
            CompletableFuture<Boolean> load = TGXUtils.supplyAsyncInterruptibly(() -> {
                started.countDown();
                try {
                    Thread.sleep(30_000);
                } catch (InterruptedException e) {
                    interrupted.countDown();
                }
                return true;
            }, executor);
            // Waiting for the start matters: a cancel before the task runs would leave no worker
            // to interrupt.
            assertTrue(started.await(10, TimeUnit.SECONDS));
            // The test expects cancelling this future with true to interrupt the worker thread and
            // leave the future cancelled.
            load.cancel(true);
            assertTrue("worker not interrupted", interrupted.await(10, TimeUnit.SECONDS));
            assertTrue(load.isCancelled());
        } finally {
            // shutdownNow also interrupts the worker if an assertion failed before the cancel.
            executor.shutdownNow();
        }
    }

    @Test
    public void deviceChecksFollowTheManufacturerTheDeviceReports() {
        // The first two manufacturer values each match one of the two specific device checks and
        // count as head-mounted; the third matches none.
        ShadowBuild.setManufacturer("RealWear inc.");
        assertTrue(TGXUtils.isOnRealWearDevice());
        assertFalse(TGXUtils.isOnDalvefenDevice());
        assertTrue(TGXUtils.isOnHeadMountedTabletDevice());

        ShadowBuild.setManufacturer("Dalvefen");
        assertFalse(TGXUtils.isOnRealWearDevice());
        assertTrue(TGXUtils.isOnDalvefenDevice());
        assertTrue(TGXUtils.isOnHeadMountedTabletDevice());

        ShadowBuild.setManufacturer("Google");
        assertFalse(TGXUtils.isOnRealWearDevice());
        assertFalse(TGXUtils.isOnDalvefenDevice());
        assertFalse(TGXUtils.isOnHeadMountedTabletDevice());
    }

    @Test
    public void fileInsideExperienceFolderOnlyWhenBelowIt() {
        // A file directly inside the folder counts as inside.
        assertTrue(TGXUtils.canonicalDirIsCanonicalFileParent("/data/offline/project1", "/data/offline/project1/index.html"));
        // A sibling folder whose name starts with the folder's name is outside.
        assertFalse(TGXUtils.canonicalDirIsCanonicalFileParent("/data/offline/project1", "/data/offline/project10/index.html"));
    }

    @Test
    public void deleteDataSetFilesRemovesDownloadedDataSets() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Saves the asset's bytes as targets.xml and returns the saved file's path, or null when
        // nothing was saved.
        String dataSet = new TGXAndroidPlatformDelegate(activity)
            .downloadToFile("file:///android_asset/www/ScanningExperience/index.html", "targets.xml");
        assertNotNull(dataSet);
        assertTrue(new File(dataSet).isFile());

        // The file saved above is expected to be gone after this call.
        TGXUtils.deleteDataSetFiles(activity);
        assertFalse(new File(dataSet).exists());
    }

    @Test
    public void callbackContextWithListenerDeliversEachResultAndReportsIt() {
        List<PluginResult> delivered = new ArrayList<>();
        // Callback id "Plugin42" with no web view; sendPluginResult is overridden so results are
        // collected here instead of going to a page.
        CallbackContext wrapped = new CallbackContext("Plugin42", null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                delivered.add(pluginResult);
            }
        };
        List<String> reported = new ArrayList<>();
        // The listener receives action, callback id, arguments, result and throwable for each
        // result; here it records the first two and the result's message.
        TGXUtils.CallbackContextWithListener callbackContext = new TGXUtils.CallbackContextWithListener(null, "scan", wrapped, "[]",
            (action, callbackId, args, pluginResult, throwable) -> reported.add(action + " " + callbackId + " " + pluginResult.getStrMessage()));

        callbackContext.success("found");

        assertEquals(1, delivered.size());
        assertEquals("found", delivered.get(0).getStrMessage());
        // One success yields exactly one delivered result and one report, built as action,
        // callback id and message.
        assertEquals(List.of("scan Plugin42 found"), reported);
    }

    private String readAsUtf8(URL url) throws IOException {
        try (InputStream inputStream = TGXUtils.getInputStream(context, url)) {
            return TGXUtils.readAsUtf8String(inputStream, -1);
        }
    }

    /**
     * Sends the status with the body's exact byte length, then writes and closes the body.
     */
    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
