package com.lorlevik.thingbrowser.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

import com.lorlevik.thingx.cordova.plugin.utils.URLUtils;

/**
 * A database helper class used to manage the bookmarks and offline database. It provides
 * functions to handle database versioning as well.
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Renaming this file would open a new, empty database and leave the old one unused.
     */
    private static final String DATABASE_NAME = "database.db";

    // Database Version Changes:
    //
    //  1. v1 - Initial bookmarks database
    //  2. v2 - Normalize the stored bookmark URLs so that the same link with and without a
    //          trailing slash is stored uniformly.
    //  3. v3 - Allow bookmarks to store additional information:
    //              description and thumbnail url.
    //  4. v4 - Allow bookmark url without fragment to be stored separately.
    //  5. v5 - Add indexes to url, urlNoFragment and thumbnail_url columns in the bookmark table.
    //  6. v6 - Remove tables used for SSO (authState and domainSsoEndpoints)
    //  7. v7 - Add tables to support offline caching
    //              offlineProjects (one row for each project zip file that has been downloaded)
    //              offlineExperiences (multiple rows for each project zip file that has been downloaded)
    //              nextProjectNumber (a sequence value to generate local file names when a zip is downloaded)
    //  8. v8 - Add zipEtag column to offlineProjects table.
    //  9. v9 - Rebuild the offlineExperiences table, storing lastUpdated as creationDate.
    // 10. v10 - Recreate index for projectZipUrl column of offlineExperiences.
    // 11. v11 - Support for procedures offline. Add tables for
    //              offlineProcedures (one row for each procedure that has been downloaded)
    //              nextProcedureNumber (a sequence value to generate local file names when a procedure is downloaded)
    //              offlineProcedureAssets (multiple rows for each procedure EXCLUDING directly-referenced experiences)
    // 12. v12 - Store procedure etag and last modified information.
    // 13. v13 - Store procedure resourceId
    // 14. v14 - Store procedure organizationId
    // 15. v15 - No upgrade actions.
    private static final int DATABASE_VERSION = 15;

    public DatabaseHelper(@NonNull final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // onCreate builds the current schema directly and must match what onUpgrade produces from
        // any older version.
        db.execSQL("create table bookmark "
                + "(_id integer primary key,"
                + "url text,"
                + "urlNoFragment text,"
                + "title text,"
                + "description text,"
                + "thumbnail_url text,"
                + "insert_timestamp integer)");
        db.execSQL("create index if not exists bookmark_url_idx ON bookmark(url)");
        db.execSQL("create index if not exists bookmark_urlNoFragment_idx ON bookmark(urlNoFragment)");
        db.execSQL("create index if not exists bookmark_thumbnail_url_idx ON bookmark(thumbnail_url)");

        db.execSQL(OfflineExperiencesContract.CREATE_TABLE_SQL);
        db.execSQL(OfflineProjectsContract.CREATE_TABLE_SQL);
        db.execSQL(OfflineProjectSequenceContract.CREATE_TABLE_SQL);
        db.execSQL(OfflineExperiencesContract.CREATE_PROJECT_ZIP_URL_INDEX_SQL);
        db.execSQL(OfflineProjectsContract.CREATE_THUMBNAIL_URL_INDEX_SQL);

        db.execSQL(OfflineProceduresContract.CREATE_TABLE_SQL);
        db.execSQL(OfflineProceduresSequenceContract.CREATE_TABLE_SQL);
        db.execSQL(OfflineProcedureAssetContract.CREATE_TABLE_SQL);
        db.execSQL(OfflineProceduresContract.CREATE_JSON_URL_INDEX_SQL);
    }

    /**
     * getColumnIndex may return -1, which lint flags; the bookmark columns read below always
     * exist.
     */
    @SuppressLint("Range")
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        /*
         * Deliberately not using break statements in any of the upgrade cases to make this flow like
         * a state machine.
         */
        switch (oldVersion) {
            case 1:
                // Each case falls through, so a database at version N runs every step from N up to
                // the current version.
                db.execSQL("alter table bookmark add insert_timestamp integer");
                // fall through
            case 2:
                // Grab all bookmarks and normalize their URLs.
                try (Cursor cursor = db
                        .query("bookmark", null, null, null, null, null, null)) {
                    // An empty table makes moveToFirst false and skips the loop.
                    if (cursor.moveToFirst()) {
                        do {
                            final int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                            final String oldUrl = cursor.getString(cursor.getColumnIndex("url"));
                            final String newUrl = URLUtils.normalizeUrl(oldUrl);

                            // Update row with new value
                            ContentValues cv = new ContentValues();
                            cv.put("url", newUrl);
                            db.update("bookmark", cv, "_id = ?",
                                    new String[]{String.valueOf(rowId)});
                        } while (cursor.moveToNext());
                    }
                }

                // fall through
            case 3:
                db.execSQL("alter table bookmark add description text");
                db.execSQL("alter table bookmark add thumbnail_url text");
                // fall through
            case 4:
                db.execSQL("alter table bookmark add urlNoFragment text");

                // Fill urlNoFragment from url with any fragment removed.
                db.execSQL("update bookmark set urlNoFragment = " +
                        "(case when instr(url, '#') > 0 then substr(url, 1, instr(url, '#') - 1) else url end)");
                // fall through
            case 5:
                // "if not exists" lets these run even where the index is already present.
                db.execSQL("create index if not exists bookmark_url_idx ON bookmark(url)");
                db.execSQL("create index if not exists bookmark_urlNoFragment_idx ON bookmark(urlNoFragment)");
                db.execSQL("create index if not exists bookmark_thumbnail_url_idx ON bookmark(thumbnail_url)");
                // fall through
            case 6:
                // Only a database that starts at version 6 has these tables to drop; older ones
                // pass through without dropping.
                if (oldVersion == 6) {
                    // Legacy tables related to old sso code.
                    db.execSQL("drop table if exists authState");
                    db.execSQL("drop table if exists domainSsoEndpoints");
                }

                // fall through
            case 7:
                // The offline tables are created from the current CREATE_TABLE_SQL, which already
                // holds later columns such as zipEtag and creationDate, so the steps below check
                // oldVersion to skip them for tables made here.
                db.execSQL(OfflineExperiencesContract.CREATE_TABLE_SQL);
                db.execSQL(OfflineProjectsContract.CREATE_TABLE_SQL);
                db.execSQL(OfflineProjectSequenceContract.CREATE_TABLE_SQL);
                db.execSQL(OfflineExperiencesContract.CREATE_PROJECT_ZIP_URL_INDEX_SQL);
                db.execSQL(OfflineProjectsContract.CREATE_THUMBNAIL_URL_INDEX_SQL);
                // fall through
            case 8:
                // Only a version 8 table lacks zipEtag; adding a column that already exists fails.
                if (oldVersion == 8) {
                    db.execSQL(OfflineProjectsContract.ADD_ETAG_COLUMN_SQL);
                }
                // fall through
            case 9:
                // Rebuilds only tables that existed before this upgrade; those created at case 7
                // already use creationDate.
                if (oldVersion >= 8) {
                    // Order matters: rename, create the new table, copy the rows, then drop the
                    // old one; dropping earlier loses the rows.
                    db.execSQL(OfflineExperiencesContract.RENAME_TO_TEMP_TABLE_SQL);
                    db.execSQL(OfflineExperiencesContract.CREATE_TABLE_SQL);
                    db.execSQL(OfflineExperiencesContract.INSERT_FROM_TEMP_TABLE_SQL);
                    db.execSQL(OfflineExperiencesContract.DROP_TEMP_TABLE_SQL);
                }
                // fall through
            case 10:
                if (oldVersion >= 8) {
                    // Renaming keeps the index name on tmp_table, so the create during the rebuild
                    // finds the name taken and does nothing, and dropping tmp_table removes the
                    // index; dropping and creating here restores it.
                    db.execSQL(OfflineExperiencesContract.DROP_PROJECT_ZIP_URL_INDEX_SQL);
                    db.execSQL(OfflineExperiencesContract.CREATE_PROJECT_ZIP_URL_INDEX_SQL);
                }
                // fall through
            case 11:
                // Procedure tables are created with every later column, so the guarded column adds
                // below skip them.
                db.execSQL(OfflineProceduresSequenceContract.CREATE_TABLE_SQL);
                db.execSQL(OfflineProceduresContract.CREATE_TABLE_SQL);
                db.execSQL(OfflineProceduresContract.CREATE_JSON_URL_INDEX_SQL);
                db.execSQL(OfflineProcedureAssetContract.CREATE_TABLE_SQL);
                // fall through
            case 12:
                // Only a version 12 table lacks the etag and last-modified columns.
                if (oldVersion == 12) {
                    db.execSQL(OfflineProceduresContract.ADD_ETAG_COLUMN_SQL);
                    db.execSQL(OfflineProceduresContract.ADD_PROCEDURE_LAST_MODIFIED_COLUMN_SQL);
                }
                // fall through

            case 13:
                // Tables created at case 11 already have resourceId; only those from version 12 or
                // 13 need it.
                if (oldVersion >= 12) {
                    db.execSQL(OfflineProceduresContract.ADD_RESOURCE_ID_COLUMN_SQL);
                }
                // fall through

            case 14:
                // Likewise only tables from version 12, 13 or 14 lack organizationId.
                if (oldVersion >= 12) {
                    db.execSQL(OfflineProceduresContract.ADD_ORGANIZATION_ID_COLUMN_SQL);
                }
            // Version 15 and any unknown version make no changes.
            case 15:
            default:
                break;
        }
    }
}
