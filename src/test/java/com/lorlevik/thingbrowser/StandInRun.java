package com.lorlevik.thingbrowser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorlevik.stubs.engine.ShadowCameraFrameScanner;
import com.lorlevik.stubs.server.ExperienceServiceStandIn;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's side of a run against the Experience Service stand-in: the stand-in on a free HTTP port
 * and on 443 for the app's fixed hosts, waiting for the app's background work, and the WebView's
 * part of a page load, which Robolectric's WebView does not do.
 */
public final class StandInRun {
    public static final File CONTENT = new File("stubs/server/content");
    public static final String SCANNING_EXPERIENCE = "file:///android_asset/www/ScanningExperience/index.html";
    private static final long TIMEOUT_MS = 20_000;

    private StandInRun() {
    }

    public static ExperienceServiceStandIn start(File contentDir) throws IOException {
        return ExperienceServiceStandIn.start(0, 443, contentDir);
    }

    /** A copy of the stand-in's content that a test may change. */
    public static File copyOfContent(File into) throws IOException {
        Path from = CONTENT.toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = into.toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return into;
    }

    /** Runs the main looper, while background threads work, until done is true. */
    public static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Waits until the app has asked its WebView for url, then completes that load as a WebView does. */
    public static void awaitLoad(MainActivity activity, String url, String title) {
        WebView webView = activity.getCordovaWebView();
        waitFor("the WebView to be asked for " + url, () -> url.equals(webView.getUrl()));
        pageLoads(activity, url, title);
    }

    /** From the app's start: the user taps Scan, and the scanning experience shows. */
    public static void openScanMode(MainActivity activity) {
        awaitLoad(activity, SCANNING_EXPERIENCE, "Scan");
        activity.findViewById(R.id.image_button_camera).performClick();
        pageLoads(activity, SCANNING_EXPERIENCE, "Scan");
        assertTrue(activity.isScanningViewVisible() && activity.isInScanningExperience());
    }

    /** The WebView's callbacks for a page load of url, and the page in its history. */
    public static void pageLoads(MainActivity activity, String url, String title) {
        WebView webView = activity.getCordovaWebView();
        ShadowWebView shadow = shadowOf(webView);
        shadow.pushEntryToHistory(url);
        shadow.getWebViewClient().onPageStarted(webView, url, null);
        shadow.getWebChromeClient().onReceivedTitle(webView, title);
        shadow.getWebViewClient().onPageCommitVisible(webView, url);
        shadow.getWebViewClient().onPageFinished(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The user pulls the list down from its top: the refresh layout shows its spinner and calls the
     * listener the app set on it (which Robolectric's SwipeRefreshLayout does not reach, as it calls
     * it at the end of an animation that is never drawn).
     */
    public static void pullToRefresh(View list) {
        View parent = list;
        while (!(parent instanceof SwipeRefreshLayout)) {
            parent = (View) parent.getParent();
        }
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) parent;
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            swipe.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera (the engine stand-in's) sees a QR code that holds text, drawn into png. */
    public static void cameraSees(String text, File png) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
            }
        }
        ImageIO.write(image, "png", png);
        System.setProperty(ShadowCameraFrameScanner.CAMERA_IMAGE_PROPERTY, png.getPath());
    }

    public static void cameraSeesNothing() {
        System.clearProperty(ShadowCameraFrameScanner.CAMERA_IMAGE_PROPERTY);
    }

    /** The dialog shown last, if it is still showing. */
    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static Dialog awaitDialog(String what) {
        waitFor(what, () -> shownDialog() != null);
        return shownDialog();
    }

    /** All text shown in a view tree, one line per text view. */
    public static String textOf(View view) {
        StringBuilder out = new StringBuilder();
        collectText(view, out);
        return out.toString();
    }

    private static void collectText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
