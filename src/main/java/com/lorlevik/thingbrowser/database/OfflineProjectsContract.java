package com.lorlevik.thingbrowser.database;

import android.provider.BaseColumns;

/**
 * Defines the {@code offlineProjects} database table.
 *
 * <p>One project zip file is associated with multiple experiences. The relationship between this
 * table and the {@link OfflineExperiencesContract} table is that this table contains one row per
 * project zip, and the {@link OfflineExperiencesContract} contains the one or more experiences per
 * project/zip.
 */

public interface OfflineProjectsContract {
    String TABLE = "offlineProjects";

    interface Columns extends BaseColumns {
        String ZIP_URL = "zipUrl";
        String ZIP_ETAG = "zipEtag";
        String ZIP_LAST_MODIFIED = "zipLastModified";
        String LAST_DOWNLOADED = "lastDownloaded";
        String LOCAL_DIR_NAME = "localDirName";
        String THUMBNAIL_URL = "thumbnail_url";
    }

    /** Condition that the thumbnail URL column is not null. */
    String OFFLINE_THUMBNAIL_URL_IS_NOT_NULL_CONSTRAINT =
            Columns.THUMBNAIL_URL + " is not null";

    /**
     * Already includes zipEtag, so tables created during an upgrade do not need
     * ADD_ETAG_COLUMN_SQL.
     */
    String CREATE_TABLE_SQL = "create table " + TABLE + " ("
            + Columns.ZIP_URL + " text primary key,"
            + Columns.ZIP_ETAG + " text,"
            + Columns.ZIP_LAST_MODIFIED + " integer,"
            + Columns.LAST_DOWNLOADED + " integer,"
            + Columns.LOCAL_DIR_NAME + " text,"
            + Columns.THUMBNAIL_URL + " text)";

    /**
     * The index name is written inline here; no drop statement refers to it.
     */
    String CREATE_THUMBNAIL_URL_INDEX_SQL = "create index if not exists "
            + "offlineProjects_thumbnail_url_idx"
            + " on " + TABLE
            + "(" + Columns.THUMBNAIL_URL + ")";

    /**
     * Fails if zipEtag already exists, so it applies only to tables from version 8.
     */
    String ADD_ETAG_COLUMN_SQL = "alter table " + TABLE
            + " add " + Columns.ZIP_ETAG + " text";
}
