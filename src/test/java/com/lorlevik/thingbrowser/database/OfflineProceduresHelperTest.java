package com.lorlevik.thingbrowser.database;

import static com.lorlevik.thingbrowser.ProcedureHost.idleUntil;
import static com.lorlevik.thingbrowser.ProcedureHost.shown;
import static com.lorlevik.thingbrowser.ProcedureHost.shownText;
import static com.lorlevik.thingbrowser.ProcedureHost.tap;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.lorlevik.stubs.server.ExperienceServiceStandIn;
import com.lorlevik.thingbrowser.AppHost;
import com.lorlevik.thingbrowser.DeviceTestRunner;
import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.ProcedureHost;
import com.lorlevik.thingbrowser.fragments.experience.ExperienceItem;
import com.lorlevik.thingbrowser.fragments.experience.ProcedureExperienceItem;
import com.lorlevik.thingbrowser.fragments.experience.ProcedureItemBuilder;
import com.lorlevik.vuforiaview.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import java9.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Procedures downloaded for offline use, on a RealWear device. */
@RunWith(DeviceTestRunner.class)
@DeviceTestRunner.Device(manufacturer = "RealWear")
public class OfflineProceduresHelperTest {

    /**
     * Holds the per-user content copy that unfinishedDownloadIsResumedAtStart edits; JUnit removes
     * it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ExperienceServiceStandIn server;
    private ActivityController<MainActivity> app;
    private MainActivity activity;
    /**
     * The experience JSON URL, which also keys the procedure's rows in the DAO. It embeds the
     * server's URL, so it has to follow every server restart.
     */
    private String pumpInspection;

    @Before
    public void start() throws Exception {
        ProcedureHost.newProcess();
        server = ExperienceServiceStandIn.start(0, new File("stubs/server/content"));
        app = AppHost.start();
        activity = app.get();
        pumpInspection = server.url() + "/ExperienceService/org-7f3a/procedures/pump-inspection/experience.json";
    }

    private void restartServer(File content) throws IOException {
        server.stop();
        server = ExperienceServiceStandIn.start(0, content);
        pumpInspection = server.url() + "/ExperienceService/org-7f3a/procedures/pump-inspection/experience.json";
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Opens "Pump Inspection" and downloads it from the player's menu; returns its folder. */
    private File downloadPumpInspection() {
        // The download button sits in the player's top-right menu, and the "Download complete."
        // toast is the only completion signal the test waits for.
        ProcedureHost.openProcedure(activity, server.url(), "Pump Inspection");
        tap(activity, R.id.right_top_button);
        tap(activity, R.id.download_button);
        idleUntil("the download", () -> "Download complete.".equals(ShadowToast.getTextOfLatestToast()));
        // The first row stored for the URL gives the directory name, which is taken relative to
        // the helper's offline projects folder.
        ExperienceItem item = new OfflineProceduresDao().getOfflineProcedures(pumpInspection).get(0);
        return new File(OfflineProceduresHelper.getInstance(activity).getOfflineProjectsDir(), item.getLocalDirectoryName());
    }

    /** The local file names of the procedure's assets; their remote URLs go into remoteUrls. */
    private Set<String> assetFiles(Set<String> remoteUrls) {
        Set<String> names = new HashSet<>();
        // Asset rows are looked up by the procedure's URL. Each yields its remote URL, which is
        // kept relative to the procedure, and its local file name.
        for (OfflineProceduresHelper.ProcedureAsset asset : new OfflineProceduresDao().getProcedureAssets(pumpInspection)) {
            remoteUrls.add(asset.getRemoteUrl());
            names.add(asset.getLocalFilePath());
        }
        return names;
    }

    @Test
    public void downloadedProcedureOpensWithoutTheServer() {
        File folder = downloadPumpInspection();

        Set<String> remoteUrls = new HashSet<>();
        Set<String> files = assetFiles(remoteUrls);
        // The remote URLs are the four relative names, so every image and video the procedure uses
        // was recorded.
        assertEquals(new HashSet<>(Arrays.asList("thumbnail.png", "gauge.png", "gauge.mp4", "seal.mp4")), remoteUrls);
        // The folder must hold exactly the asset files plus the procedure's JSON file and nothing
        // else.
        files.add(ProcedureItemBuilder.getJSONFileName());
        assertEquals(files, new HashSet<>(Arrays.asList(folder.list())));

        // With the server stopped, everything from here on can come only from local files.
        server.stop();
        tap(activity, R.id.exit_procedure_button);
        // The downloads list is built from stored rows, so the procedure appears without the
        // server.
        tap(activity, R.id.image_button_offline_download);
        idleUntil("the download in the list", () -> ProcedureHost.listedTitles(activity).contains("Pump Inspection"));
        ProcedureHost.openFromList(activity, "Pump Inspection");
        idleUntil("the overview", () -> "3 steps".equals(shownText(activity, R.id.sxsl_procedure_overview_step_count)));
        // A file URL shows that the player loaded the local JSON copy.
        assertEquals("file", activity.getSxslJsonMetadata().getSxslURL().getProtocol());
        tap(activity, R.id.center_bottom_button);
        // Step 1's image is 64 pixels wide in this content, so checking the width confirms that
        // the real bitmap was decoded from the downloaded file.
        idleUntil("step 1's image", () -> {
            ImageView image = (ImageView) shown(activity, R.id.sxsl_image_view);
            return image != null && image.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) image.getDrawable()).getBitmap() != null
                    && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 64;
        });
    }

    @Test
    public void unfinishedDownloadIsResumedAtStart() throws Exception {
        // A temporary copy of the content for one user in org-7f3a, so the test can edit the
        // procedure without changing stubs/server/content.
        File content = ProcedureHost.contentForUserIn(folder.getRoot(), new String[]{"org-7f3a", "Sample Maintenance"});
        restartServer(content);
        File procedureFolder = downloadPumpInspection();
        // The author publishes a new version, and the app ends while it updates the download:
        // the procedure is still marked as downloading and the video of step 2 is not there.
        File config = new File(content, "orgs/org-7f3a/procedures/pump-inspection/experience.json");
        // After this edit, the server serves text that differs from the downloaded copy.
        Files.write(config.toPath(), new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8)
                .replace("write the report.", "write the report (new).").getBytes(StandardCharsets.UTF_8));
        OfflineProceduresDao dao = new OfflineProceduresDao();
        // The status goes back to DOWNLOADING with both stored values after it cleared, the state
        // an update cut off midway would leave.
        dao.updateProcedureStatusAndETag(pumpInspection, OfflineProceduresDao.ProcedureStatus.DOWNLOADING, null, null);
        File video = null;
        for (OfflineProceduresHelper.ProcedureAsset asset : dao.getProcedureAssets(pumpInspection)) {
            // Only seal.mp4 is marked DOWNLOADING and has its file deleted, which leaves exactly
            // one asset to fetch again.
            if (asset.getRemoteUrl().equals("seal.mp4")) {
                video = new File(procedureFolder, asset.getLocalFilePath());
                asset.setAssetStatus(OfflineProceduresDao.AssetStatus.DOWNLOADING);
                dao.updateProcedureAsset(asset, pumpInspection, true);
            }
        }
        video.delete();
        // Ending this activity makes the next AppHost.start() the app start that must pick the
        // download up.
        app.pause().stop().destroy();

        activity = AppHost.start().get();

        // Copied into a local that is never reassigned so the lambda can capture it, because video
        // is assigned inside the loop.
        File resumed = video;
        // Finished only when the file is back and the procedure's status has returned to
        // DOWNLOADED.
        idleUntil("the download to finish", () -> resumed.isFile() && OfflineProceduresDao.ProcedureStatus.DOWNLOADED
                == ((ProcedureExperienceItem) dao.getOfflineProcedures(pumpInspection).get(0)).getProcedureStatus());
    }

    @Test
    public void aDownloadHoldsItsProcedureUntilItEnds() throws Exception {
        // An experience URL as a link may give it, with an escaped colon.
        String url = server.url() + "/ExperienceService/org-7f3a/procedures/filter-change/experience.json?rev=2026-12-16T10%3A00";
        OfflineProceduresHelper helper = OfflineProceduresHelper.getInstance(activity);
        // The listener adds to the list and the test thread reads it, possibly from different
        // threads.
        List<Object> seenWhileQueued = Collections.synchronizedList(new ArrayList<>());
        // Completed with the first finished status the listener sees; later calls to complete do
        // nothing.
        CompletableFuture<OfflineProceduresHelper.DownloadStatus> done = new CompletableFuture<>();

        helper.updateOrDownloadProcedure(activity, url, null, (status, t, code) -> {
            if (status == OfflineProceduresHelper.DownloadStatus.DOWNLOAD_QUEUED) {
                // While the download is still queued, the helper already reports the procedure as
                // being updated, which gives the first expected value, true.
                seenWhileQueued.add(helper.isProcedureBeingUpdated(url));
                // A second download of the same procedure meanwhile is turned away.
                CompletableFuture<OfflineProceduresHelper.DownloadStatus> second = new CompletableFuture<>();
                // The same URL string, with %3A, is passed to every helper call, so the refusal
                // shows that the two requests are matched to each other.
                helper.updateOrDownloadProcedure(activity, url, null, (s, t2, c2) -> second.complete(s));
                // join blocks inside the listener until the second request reports, so its status
                // lands in the list directly after the true.
                seenWhileQueued.add(second.join());
            } else if (status.isFinished()) {
                done.complete(status);
            }
        });

        // A download that does not finish within twenty seconds makes get throw, which fails the
        // test.
        assertEquals(OfflineProceduresHelper.DownloadStatus.SUCCESS, done.get(20, TimeUnit.SECONDS));
        // Exactly two entries, so the queued status reached the listener once.
        assertEquals(Arrays.asList(true, OfflineProceduresHelper.DownloadStatus.ALREADY_IN_PROGRESS), seenWhileQueued);
        // The helper tells the listener first and releases the procedure after.
        idleUntil("the procedure to be released", () -> !helper.isProcedureBeingUpdated(url));
    }
}
