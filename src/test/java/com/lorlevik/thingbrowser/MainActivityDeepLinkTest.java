/*
 * Starts the app with VIEW intents that carry its command links, and feeds QR codes to the camera
 * in scan mode. Each test starts the local experience service before it runs and stops it
 * afterwards. view-experience and open-scan-mode load a page. set-experience-service and
 * toggle-feature-flag first ask in a dialog, and act only once it is confirmed. share-logs offers
 * the log files through a chooser. Links and codes that aren't the app's commands get a toast, and
 * the app then starts normally.
 */
package com.lorlevik.thingbrowser;

import static com.lorlevik.thingbrowser.StandInRun.awaitDialog;
import static com.lorlevik.thingbrowser.StandInRun.awaitLoad;
import static com.lorlevik.thingbrowser.StandInRun.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import com.lorlevik.stubs.server.ExperienceServiceStandIn;
import com.lorlevik.thingx.cordova.plugin.core.TGXLogger;
import com.lorlevik.thingx.cordova.plugin.settings.TGXSettingsProvider;
import com.lorlevik.thingx.cordova.plugin.settings.ToggleableFeature;
import com.lorlevik.thingx.cordova.plugin.vuforia.ArView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Deep links that start the app, QR codes seen in scan mode, and the commands they carry. */
@RunWith(FreshProcessTestRunner.class)
public class MainActivityDeepLinkTest {
    /**
     * Gives each camera frame its own file, which is removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ExperienceServiceStandIn standIn;

    @Before
    public void startStandIn() throws Exception {
        // Starts the service with the test content, so the projects used below exist on it.
        standIn = StandInRun.start(StandInRun.CONTENT);
    }

    @After
    public void stop() {
        // Stops the service even after a failed test, so the next test doesn't find it still
        // running.
        standIn.stop();
    }

    private static MainActivity startWith(String link) {
        // The link arrives as the launch Intent, as when another app opens it.
        return AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).get();
    }

    private static String command(String name, String param, String value) {
        return "vuforiaview://lorlevik.com/command/" + name + (value == null ? "" : "?" + param + "=" + Uri.encode(value));
    }

    private static void confirm(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted, so its results and toast are in place before
        // the asserts.
        Screen.idle();
    }

    @Test
    public void viewExperienceOpensTheExperience() {
        String url = standIn.url() + "/ExperienceService/content/projects/pump-station/index.html";
        MainActivity activity = startWith(command("view-experience", "url", url));
        awaitLoad(activity, url, "Pump Station");
        assertTrue(activity.isScanningViewVisible());
        assertTrue(activity.isInAnExperience());
    }

    @Test
    public void openScanModeShowsTheScanningExperience() {
        MainActivity activity = startWith(command("open-scan-mode", null, null));
        awaitLoad(activity, StandInRun.SCANNING_EXPERIENCE, "Scan");
        assertTrue(activity.isScanningViewVisible());
        assertTrue(activity.isInScanningExperience());
    }

    @Test
    public void setExperienceServiceAsksThenStoresTheServiceOrigin() {
        // The URL in the link has a path and a query. The stored URL below must be the service URL
        // without them.
        MainActivity activity = startWith(command("set-experience-service", "url", standIn.url() + "/some/page?x=1"));
        Dialog dialog = awaitDialog("the question");
        String text = textOf(dialog.getWindow().getDecorView());
        assertTrue(text, text.contains(activity.getString(R.string.set_experience_url_title)));
        assertTrue(text, text.contains(standIn.url()));
        confirm(dialog);
        // Only the service's scheme, host and port are stored, taken from the longer link.
        assertEquals(standIn.url(), TGXSettingsProvider.getProvider().getExperienceServerUrl());
        assertEquals(activity.getString(R.string.experience_service_url_set), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toggleFeatureFlagAsksThenTurnsTheFeatureOn() {
        MainActivity activity = startWith(command("toggle-feature-flag", "feature", "verbose-logging"));
        Dialog dialog = awaitDialog("the question");
        assertTrue(textOf(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.enable_feature_title)));
        confirm(dialog);
        assertTrue(TGXSettingsProvider.getProvider().getValue(ToggleableFeature.getFeature("verbose-logging")));
    }

    @Test
    public void shareLogsOffersTheLogFiles() {
        // A device whose shared storage is mounted: the app keeps its log there from its start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The storage is mounted before the app starts, because the log file is created at start.
        MainActivity activity = startWith(command("share-logs", null, null));
        Intent[] chooser = new Intent[1];
        // Polls until a chooser appears. The one-element array carries the found Intent out of the
        // lambda.
        StandInRun.waitFor("the log share", () -> (chooser[0] = chooserStarted(activity)) != null);
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The first stream is the current log file.
        assertTrue(String.valueOf(files), files.get(0).getPath().endsWith("/logfile.txt"));

        // The log file has the app's log, as logcat prints it.
        new TGXLogger(MainActivityDeepLinkTest.class).e("A line for the log file");
        StandInRun.waitFor("the line in the shared log", () -> {
            try (InputStream in = activity.getContentResolver().openInputStream(files.get(0))) {
                return new String(in.readAllBytes()).contains("A line for the log file");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Drains the started activities until it finds a chooser. It returns null when none has been
     * started yet, so the caller's waitFor tries again.
     */
    private static Intent chooserStarted(MainActivity activity) {
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null
                && !Intent.ACTION_CHOOSER.equals(started.getAction())) {
            // Not the share: the app's other requests (permissions).
        }
        return started;
    }

    @Test
    public void qrCodesCarryCommandsButNotWebLinks() throws Exception {
        MainActivity activity = AppHost.start().get();
        StandInRun.openScanMode(activity);
        // A surface is needed so the camera's frames reach the code reader.
        ArView.createSurface(activity);
        try {
            StandInRun.cameraSees(command("set-experience-service", "url", standIn.url()), folder.newFile());
            confirm(awaitDialog("the question"));
            // The code leaves the camera's view; one still in view is read again 500 ms on.
            StandInRun.cameraSeesNothing();
            assertEquals(standIn.url(), TGXSettingsProvider.getProvider().getExperienceServerUrl());

            // Neither an https link with a command path nor a bare http: value is accepted as a
            // code. The toast is reset before each, so every code needs a toast of its own.
            for (String refused : new String[] {"https://lorlevik.com/command/open-scan-mode", "http:pump"}) {
                ShadowToast.reset();
                StandInRun.cameraSees(refused, folder.newFile());
                StandInRun.waitFor("the toast for " + refused, () -> ShadowToast.getLatestToast() != null);
                assertEquals(activity.getString(R.string.invalid_qr_code), ShadowToast.getTextOfLatestToast());
            }
        } finally {
            // Clears the camera's view even when an assertion fails, so no code is left being
            // read.
            StandInRun.cameraSeesNothing();
        }
    }

    @Test
    public void invalidLinkShowsTheToastAndStartsNormally() {
        // An ftp URL is not accepted as an experience to view.
        MainActivity activity = startWith(command("view-experience", "url", "ftp://files.example/pump"));
        Screen.idle();
        assertEquals(activity.getString(R.string.invalid_link), ShadowToast.getTextOfLatestToast());
        // After the toast, the app still loads the scanning experience, as on a plain start.
        StandInRun.awaitLoad(activity, StandInRun.SCANNING_EXPERIENCE, "Scan");
    }
}
