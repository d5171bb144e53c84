/*
 * Checks that a QR code carrying a view-experience deep link makes the app load the linked
 * experience into its Cordova web view when that code is the picture the camera sees. The test
 * first starts an ExperienceServiceStandIn serving stubs/server/content. It then encodes the link
 * as a PNG in a temporary folder and points the CAMERA_IMAGE system property at that file, all
 * before the app starts. The app opens on the scan tab, the AR surface is created and the
 * requested page is loaded. The web view is then polled until it reports the experience URL or the
 * timeout passes.
 */
package com.lorlevik.thingx.cordova.plugin.scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorlevik.stubs.server.ExperienceServiceStandIn;
import com.lorlevik.thingbrowser.AppHost;
import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.fragments.MainTab;
import com.lorlevik.thingx.cordova.plugin.cordova.CordovaPage;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;
import com.lorlevik.thingx.cordova.plugin.vuforia.ArView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** QR codes in the camera picture, scanned while the scanning experience is shown. */
@RunWith(RobolectricTestRunner.class)
public class CameraFrameScannerTest {
    /** The camera stand-in's setting that names the picture it sees. */
    private static final String CAMERA_IMAGE = "camera.image";
    /**
     * Upper bound on the polling in awaitLoadedUrl; each pass sleeps at least 20 ms of real time,
     * so at most about 1,000 passes fit in it.
     */
    private static final long TIMEOUT_MS = 20_000;

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private ExperienceServiceStandIn server;
    private ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        server = ExperienceServiceStandIn.start(0, new File("stubs/server/content"));
    }

    @After
    public void stop() {
        // System properties are global to the JVM, so clearing this one keeps the QR picture from
        // reaching a later test's camera.
        System.clearProperty(CAMERA_IMAGE);
        // controller is only set once a test reached AppHost.start(), so a test that failed
        // earlier skips the activity teardown and still stops the server.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    @Test
    public void viewExperienceQrCodeLoadsTheExperience() throws Exception {
        String experience = server.url() + "/ExperienceService/content/projects/pump-station/index.html";
        showToCamera("vuforiaview://lorlevik.com/command/view-experience?url=" + experience);

        // Set before AppHost.start() so that the scan tab is the first one shown when the activity
        // launches.
        TGXSettingsProvider.getProvider().setFirstTabOnAppLaunch(MainTab.ScanTab);
        controller = AppHost.start();
        MainActivity main = controller.get();
        ArView.createSurface(main);
        new CordovaPage(main).loadRequested();

        assertEquals(experience, awaitLoadedUrl(main.getCordovaWebView(), experience));
    }

    private void showToCamera(String text) throws Exception {
        // 400 x 400 is the requested size; the image below takes the matrix's own width and height
        // rather than assuming it.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Set modules become black pixels and the rest white, giving a plain two-tone
                // picture for the scanner to decode.
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        File picture = folder.newFile("qr.png");
        ImageIO.write(image, "png", picture);
        // Set only after the PNG is written, so whatever reads the path finds a complete file.
        System.setProperty(CAMERA_IMAGE, picture.getPath());
    }

    /** The URL the web view was last asked to load, once it is the expected one or time is up. */
    private static String awaitLoadedUrl(WebView webView, String expected) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        String loaded;
        do {
            // Robolectric's main looper only advances when told, so each pass runs 10 ms of its
            // queued work before reading the last URL the shadow web view was asked to load.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            loaded = shadowOf(webView).getLastLoadedUrl();
            Thread.sleep(20);
        } while (!expected.equals(loaded) && System.currentTimeMillis() < end);
        return loaded;
    }
}
