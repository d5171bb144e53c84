package com.lorlevik.thingbrowser.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorlevik.stubs.server.ExperienceServiceStandIn;
import com.lorlevik.thingbrowser.FreshProcessTestRunner;
import com.lorlevik.thingbrowser.Screen;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(FreshProcessTestRunner.class)
public class OfflineExperiencesHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File projects = new File(app.getFilesDir(), "offlineProjects");

    /** Downloads a project of the stand-in through the helper, as the Download menu item does. */
    private void download(ExperienceServiceStandIn server, String project) {
        String entry = server.url() + "/ExperienceService/content/projects/" + project + "/index.html";
        List<OfflineExperiencesHelper.DownloadStatus> statuses = new ArrayList<>();
        // The listener collects every status it is sent, and the wait ends only at SUCCESS, so a
        // download that never succeeds keeps the wait going.
        OfflineExperiencesHelper.getInstance(app).downloadOfflineExperience(entry, project, null, null, "project.zip",
                (status, e, code) -> statuses.add(status));
        Screen.waitUntil(project + " to download", () -> statuses.contains(OfflineExperiencesHelper.DownloadStatus.SUCCESS));
    }

    @Test
    public void aDeletedProjectFolderIsRemovedOnlyOnceItIsNoLongerInUse() throws Exception {
        ExperienceServiceStandIn server = ExperienceServiceStandIn.start(0, new File("stubs/server/content"));
        try {
            download(server, "welcome-tour");
            download(server, "engine-parts");
        } finally {
            server.stop();
        }
        OfflineExperiencesHelper helper = OfflineExperiencesHelper.getInstance(app);
        File inUse = new File(projects, "project1");
        // The checker reports project1 as in use, so its folder must outlive the deletion of its
        // row.
        helper.setOfflineProjectDirUsageChecker(dir -> dir.equals(inUse));
        for (com.lorlevik.thingbrowser.fragments.experience.ExperienceItem item : helper.getOfflineExperiences()) {
            helper.deleteOfflineExperience(item.getUrl());
        }
        // Rows are gone as soon as the calls return, but folder removal is awaited separately
        // because it happens after them.
        assertTrue(helper.getOfflineExperiences().isEmpty());
        Screen.waitUntil("the unused folder to be removed", () -> !new File(projects, "project2").exists());
        // The pause gives any removal of project1 time to run before the folder is checked.
        Thread.sleep(300);
        assertTrue(inUse.isDirectory());
    }

    @Test
    public void startUpRemovesProjectFoldersAndRowsThatNoDownloadUses() throws Exception {
        ExperienceServiceStandIn server = ExperienceServiceStandIn.start(0, new File("stubs/server/content"));
        try {
            download(server, "welcome-tour");
        } finally {
            server.stop();
        }
        SQLiteDatabase db = app.openOrCreateDatabase("database.db", 0, null);
        // Adds a row naming project2 with no download behind it, a project2 folder and a project3
        // folder with no row. Start-up must drop the row and both folders while keeping project1's
        // row and files.
        db.execSQL("insert into offlineProjects (zipUrl, localDirName) values (?, ?)", new Object[]{"http://example.test/gone/project.zip", "project2"});
        db.close();
        new File(projects, "project2").mkdirs();
        new File(projects, "project3/WEB-INF").mkdirs();

        // Simulates a new app start, which is when the clean-up runs.
        FreshProcessTestRunner.restartAppProcess();

        Screen.waitUntil("the unused folders to be removed", () -> !new File(projects, "project2").exists() && !new File(projects, "project3").exists());
        assertTrue(new File(projects, "project1/index.html").isFile());
        // Reopened with raw SQL to see every row the app kept, not what a helper chooses to list.
        db = app.openOrCreateDatabase("database.db", 0, null);
        try (Cursor c = db.rawQuery("select localDirName from offlineProjects", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("project1", c.getString(0));
        } finally {
            db.close();
        }
    }
}
