/*
 * Writes database files in the shapes older schemas had, closes them, and only then lets the app's
 * helpers open them, so the app's upgrade runs on that first access. Each test creates database.db
 * by raw SQL with a chosen version and checks what the helpers read back.
 */
package com.lorlevik.thingbrowser.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.lorlevik.thingbrowser.FreshProcessTestRunner;
import com.lorlevik.thingbrowser.fragments.experience.ExperienceItem;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Databases left by older app versions open with their data at version 15. */
@RunWith(FreshProcessTestRunner.class)
public class DatabaseHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A database file as an older version left it; the app has not opened it yet in this process. */
    private SQLiteDatabase oldDatabase(int version) {
        // Deleting first means no file from an earlier run carries over. setVersion stores the
        // file's user_version, the number an open helper compares with its own to decide on an
        // upgrade.
        app.deleteDatabase("database.db");
        SQLiteDatabase db = app.openOrCreateDatabase("database.db", 0, null);
        db.setVersion(version);
        return db;
    }

    @Test
    public void version1BookmarksKeepTheirUrlsNormalizedAndMatchWithoutFragment() {
        // The version 1 table has only url and title, and its one URL carries an escaped colon and
        // a fragment.
        SQLiteDatabase db = oldDatabase(1);
        db.execSQL("create table bookmark (_id integer primary key, url text, title text)");
        db.execSQL("insert into bookmark (url, title) values (?, ?)",
                new Object[]{"http://example.test/p/index.html?thing=a%3Ab#step2", "Pump"});
        // Closed before the helper is asked, so the helper meets the file unopened and upgrades
        // it.
        db.close();

        BookmarksHelper bookmarks = BookmarksHelper.getInstance(app);
        // The update uses the decoded URL without a fragment and still reaches the row. This shows
        // the upgrade normalized the stored URL and that matching ignores the fragment.
        bookmarks.updateBookmarkAndThumbnail("http://example.test/p/index.html?thing=a:b", "Checks", null);
        List<ExperienceItem> all = bookmarks.getAllBookmarks();
        assertEquals(1, all.size());
        // The stored URL reads back decoded with #step2 kept; the title survives and the
        // description comes from the update.
        assertEquals("http://example.test/p/index.html?thing=a:b#step2", all.get(0).getUrl());
        assertEquals("Pump", all.get(0).getTitle());
        assertEquals("Checks", all.get(0).getDescription());
        // Both offline lists read as empty from a version 1 file.
        assertTrue(OfflineExperiencesHelper.getInstance(app).getOfflineExperiences().isEmpty());
        assertTrue(OfflineProceduresHelper.getInstance(app).getOfflineExperiences().isEmpty());
    }

    @Test
    public void version12ProceduresAreStillListed() {
        SQLiteDatabase db = oldDatabase(12);
        // onCreate builds the full current schema, and then only the procedures table is replaced
        // by its pre-13 form.
        new DatabaseHelper(app).onCreate(db);
        // Before version 13 the procedures table had no validators, resource or organization id.
        db.execSQL("drop table offlineProcedures");
        db.execSQL("create table offlineProcedures (url text primary key, title text, description text, localDirName text,"
                + " jsonUrl text, thumbnail_url text, downloadStatus text, creationDate integer, lastUpdated integer)");
        // Only version 12 columns get values; description and thumbnail_url stay null.
        db.execSQL("insert into offlineProcedures (url, title, localDirName, jsonUrl, downloadStatus, creationDate, lastUpdated)"
                + " values (?, ?, ?, ?, ?, ?, ?)", new Object[]{"http://example.test/proc/experience.json", "Filter change",
                "procedure1", "http://example.test/proc/procedure.json", "DOWNLOADED", 1710892800000L, 1710892800000L});
        db.close();

        // Reading through the helper opens and upgrades the file, and the row survives with its
        // title.
        List<ExperienceItem> procedures = OfflineProceduresHelper.getInstance(app).getOfflineExperiences();
        assertEquals(1, procedures.size());
        assertEquals("Filter change", procedures.get(0).getTitle());
    }
}
