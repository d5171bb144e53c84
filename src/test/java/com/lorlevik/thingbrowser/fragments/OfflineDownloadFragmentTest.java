/*
 * Tests offline downloads against a local service over a temporary folder that holds only a copy
 * of the welcome-tour project, so tests can change or add project files. A download starts from
 * the page's overflow menu and the metadata script answer. It lands as a numbered folder under
 * offlineProjects in the app's files and is recorded by OfflineExperiencesHelper, which
 * downloads() reads. The tests also cover an update into a new folder, a Downloads list merged
 * from rows written by SQL before the app starts, a delete refused while an update holds the
 * helper, and a page whose project zip is absent. Each test starts its own activity after its
 * setup.
 */
package com.lorlevik.thingbrowser.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lorlevik.stubs.server.ExperienceServiceStandIn;
import com.lorlevik.thingbrowser.AppHost;
import com.lorlevik.thingbrowser.FreshProcessTestRunner;
import com.lorlevik.thingbrowser.MainActivity;
import com.lorlevik.thingbrowser.Screen;
import com.lorlevik.thingbrowser.WebViewDriver;
import com.lorlevik.thingbrowser.database.OfflineExperiencesHelper;
import com.lorlevik.thingbrowser.fragments.experience.ExperienceItem;
import com.lorlevik.vuforiaview.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(FreshProcessTestRunner.class)
public class OfflineDownloadFragmentTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File content;
    private ExperienceServiceStandIn server;
    private MainActivity activity;

    @Before
    public void startAppAndServer() throws Exception {
        content = temp.newFolder("content");
        // Only welcome-tour is copied, so the service serves that project plus whatever a test
        // writes.
        copy(new File("stubs/server/content/projects/welcome-tour"), new File(content, "projects/welcome-tour"));
        server = ExperienceServiceStandIn.start(0, content);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Recursive copy. Files.copy without options fails when the target file exists, so the target
     * tree must be new.
     */
    private static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            for (String name : from.list()) {
                copy(new File(from, name), new File(to, name));
            }
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }

    private String welcomeTourUrl() {
        return server.url() + "/ExperienceService/content/projects/welcome-tour/index.html";
    }

    /**
     * ShadowToast.showedToast looks at every toast shown so far, not just the latest, so toasts
     * that follow each other quickly are each found.
     */
    private void waitForToast(int text) {
        String expected = activity.getString(text);
        Screen.waitUntil("the toast " + expected, () -> ShadowToast.showedToast(expected));
    }

    private RecyclerView showDownloadsTab() {
        activity.findViewById(R.id.image_button_gallery_tabs).performClick();
        activity.findViewById(R.id.image_button_offline_download).performClick();
        return Screen.shownExperiencesList(activity);
    }

    private void tapRowMenuItem(RecyclerView list, String title, int item) {
        Screen.listedRow(list, title).findViewById(R.id.experience_item_overflow_icon).performClick();
        Screen.tapPopupMenuItem(activity.getString(item));
    }

    /**
     * Reads the helper's records rather than the screen, so checks do not wait on the list
     * refreshing.
     */
    private List<ExperienceItem> downloads() {
        return OfflineExperiencesHelper.getInstance(activity).getOfflineExperiences();
    }

    @Test
    public void experienceIsDownloadedOpenedOfflineUpdatedAndDeleted() throws Exception {
        activity = AppHost.start().get();
        activity.loadUrl(welcomeTourUrl());
        WebViewDriver.loadRequestedPage(activity, welcomeTourUrl());
        activity.findViewById(R.id.custom_action_bar_overflow_menu).performClick();
        Screen.tapPopupMenuItem(activity.getString(R.string.menu_download));
        WebViewDriver.answerMetadataScript(activity);
        // Both the start and the completion toasts have to appear.
        waitForToast(R.string.download_started);
        waitForToast(R.string.download_complete);
        File projects = new File(activity.getFilesDir(), "offlineProjects");
        // The first download goes into folder project1, and its record keeps the page URL.
        assertTrue(new File(projects, "project1/index.html").isFile());
        assertEquals(welcomeTourUrl(), downloads().get(0).getUrl());
        assertEquals("project1", downloads().get(0).getLocalDirectoryName());

        RecyclerView list = showDownloadsTab();
        // Each poll taps the tabs again through showDownloadsTab, which lets the list reload until
        // the row appears.
        Screen.waitUntil("the download to be listed", () -> Screen.listedTitles(showDownloadsTab()).equals(Collections.singletonList("Welcome Tour")));
        Screen.openListedRow(list, "Welcome Tour");
        // Opening a download first warns that no live data will be available, and then the local
        // copy loads.
        waitForToast(R.string.no_live_data_will_be_available_in_this_experience_toast_message);
        // Both sides pass through WebViewDriver.canonical before they are compared.
        String localUrl = WebViewDriver.canonical(new File(projects, "project1/index.html").toURI().toString());
        WebViewDriver.loadRequestedPage(activity, localUrl);
        assertEquals(localUrl, WebViewDriver.canonical(activity.getCurrentURL().toString()));

        showDownloadsTab();
        // With nothing changed on the service, the update reports the latest version and keeps
        // project1.
        tapRowMenuItem(list, "Welcome Tour", R.string.menu_update_experience);
        waitForToast(R.string.checking_for_update);
        waitForToast(R.string.you_have_latest_version);
        assertEquals("project1", downloads().get(0).getLocalDirectoryName());

        // Appending to the served page changes it, so the next update downloads again, into
        // project2.
        Files.write(new File(content, "projects/welcome-tour/index.html").toPath(),
                "<!-- changed -->\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        tapRowMenuItem(list, "Welcome Tour", R.string.menu_update_experience);
        waitForToast(R.string.update_complete);
        assertEquals("project2", downloads().get(0).getLocalDirectoryName());
        assertTrue(new String(Files.readAllBytes(new File(projects, "project2/index.html").toPath()), StandardCharsets.UTF_8).contains("<!-- changed -->"));

        tapRowMenuItem(list, "Welcome Tour", R.string.menu_delete_experience);
        AlertDialog confirm = (AlertDialog) Screen.shownDialog();
        // Confirming the dialog deletes both the record and the row.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast(R.string.downloaded_experience_deleted_toast_message);
        assertEquals(Collections.emptyList(), downloads());
        Screen.waitUntil("the list to empty", () -> Screen.listedTitles(list).isEmpty());
    }

    @Test
    public void downloadsTabMergesExperiencesAndProceduresNewestFirst() {
        // Downloads made before this start of the app.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("database.db", 0, null);
        // Each experience row points at its project through projectZipUrl, which matches a zipUrl
        // here.
        db.execSQL("insert into offlineProjects (zipUrl, localDirName) values (?, ?), (?, ?)", new Object[]{
                "http://example.test/a/project.zip", "project1", "http://example.test/b/project.zip", "project2"});
        // creationDate is in epoch milliseconds; Boiler's is the largest, then the procedure's,
        // then Assembly's.
        db.execSQL("insert into offlineExperiences (url, title, creationDate, projectZipUrl) values (?, ?, ?, ?), (?, ?, ?, ?)", new Object[]{
                "http://example.test/a/index.html", "Assembly", 1710892800000L, "http://example.test/a/project.zip", // 2024-03-20
                "http://example.test/b/index.html", "Boiler", 1714521600000L, "http://example.test/b/project.zip"}); // 2024-05-01
        db.execSQL("insert into offlineProcedures (url, title, localDirName, jsonUrl, downloadStatus, creationDate, lastUpdated)"
                + " values (?, ?, ?, ?, ?, ?, ?)", new Object[]{"http://example.test/p/experience.json", "Filter change",
                "procedure1", "http://example.test/p/procedure.json", "DOWNLOADED", 1712707200000L, 1712707200000L}); // 2024-04-10
        db.close();

        activity = AppHost.start().get();
        RecyclerView list = showDownloadsTab();
        Screen.waitUntil("the downloads to be listed", () -> Screen.listedTitles(list).size() == 3);
        // Experiences and the procedure are merged into one list by creationDate, newest first.
        assertEquals(Arrays.asList("Boiler", "Filter change", "Assembly"), Screen.listedTitles(list));
    }

    @Test
    public void deleteIsRefusedWhileTheProjectUpdatesAndAsksFirstOtherwise() {
        // Taken from the application because no activity exists yet.
        OfflineExperiencesHelper helper = OfflineExperiencesHelper.getInstance(RuntimeEnvironment.getApplication());
        // The callback is ignored, and the download is awaited by polling downloads() instead.
        helper.downloadOfflineExperience(welcomeTourUrl(), "Welcome Tour", null, null, "project.zip", (status, e, code) -> { });
        Screen.waitUntil("the download", () -> !downloads().isEmpty());
        activity = AppHost.start().get();
        RecyclerView list = showDownloadsTab();
        Screen.waitUntil("the download to be listed", () -> Screen.listedTitles(list).contains("Welcome Tour"));

        // The update waits for the helper while the test holds it.
        synchronized (helper) {
            // The checking toast shows and then the update blocks on the helper, so the delete
            // meets an update in progress and is refused.
            tapRowMenuItem(list, "Welcome Tour", R.string.menu_update_experience);
            waitForToast(R.string.checking_for_update);
            tapRowMenuItem(list, "Welcome Tour", R.string.menu_delete_experience);
            waitForToast(R.string.experience_update_in_progress_cannot_delete);
        }
        // Once the helper is released, the update finishes; the service is unchanged, so it
        // reports the latest version.
        waitForToast(R.string.you_have_latest_version);

        tapRowMenuItem(list, "Welcome Tour", R.string.menu_delete_experience);
        AlertDialog confirm = (AlertDialog) Screen.shownDialog();
        // Cancelling leaves both the record and the row in place.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screen.idle();
        assertEquals(1, downloads().size());
        assertEquals(Collections.singletonList("Welcome Tour"), Screen.listedTitles(list));
    }

    @Test
    public void aProjectThatIsNotThereEndsInAnAlertAndNoDownload() throws Exception {
        // The broken project is welcome-tour's page with its project.zip link changed to
        // missing.zip, a file its folder never gets.
        File broken = new File(content, "projects/broken");
        broken.mkdirs();
        Files.write(new File(broken, "index.html").toPath(), new String(Files.readAllBytes(
                new File(content, "projects/welcome-tour/index.html").toPath()), StandardCharsets.UTF_8)
                .replace("href=\"project.zip\"", "href=\"missing.zip\"").getBytes(StandardCharsets.UTF_8));
        String page = server.url() + "/ExperienceService/content/projects/broken/index.html";
        activity = AppHost.start().get();
        activity.loadUrl(page);
        WebViewDriver.loadRequestedPage(activity, page);
        activity.findViewById(R.id.custom_action_bar_overflow_menu).performClick();
        Screen.tapPopupMenuItem(activity.getString(R.string.menu_download));
        WebViewDriver.answerMetadataScript(activity);

        // The alert is awaited as the latest dialog that is showing, and its text is read from the
        // platform message view.
        Screen.waitUntil("the alert", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        AlertDialog alert = (AlertDialog) Screen.shownDialog();
        assertEquals(activity.getString(R.string.unable_to_download_experience),
                ((android.widget.TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The failed download leaves no record.
        assertEquals(Collections.emptyList(), downloads());
    }
}
