package com.lorlevik.thingbrowser.database;

import android.provider.BaseColumns;

/**
 * Defines the {@code offlineExperiences} database table.
 *
 * <p>One project zip file can be associated with multiple experiences. The relationship between this
 * table and the {@link OfflineProjectsContract} table is that this table contains the many
 * experiences per project/zip. The only link between them is the zip URL.
 */
public interface OfflineExperiencesContract {
    String TABLE = "offlineExperiences";

    interface Columns extends BaseColumns {
        String URL = "url";
        String TITLE = "title";
        String DESCRIPTION = "description";
        String CREATION_DATE = "creationDate";
        /**
         * Holds the zipUrl of the offlineProjects row this experience came from.
         */
        String PROJECT_ZIP_URL = "projectZipUrl";
    }

    /**
     * The index name itself; both the create and drop statements use it so they always match.
     */
    String CREATE_PROJECT_ZIP_URL_INDEX = "offlineExperiences_projectZipUrl_idx";

    /**
     * url is the primary key, so there is one row per experience URL and a plain insert of an
     * existing URL fails.
     */
    String CREATE_TABLE_SQL = "create table " + TABLE + " ("
            + Columns.URL + " text primary key,"
            + Columns.TITLE + " text,"
            + Columns.DESCRIPTION + " text,"
            + Columns.CREATION_DATE + " integer,"
            + Columns.PROJECT_ZIP_URL + " text)";

    String CREATE_PROJECT_ZIP_URL_INDEX_SQL = "create index if not exists "
            + CREATE_PROJECT_ZIP_URL_INDEX
            + " on " + TABLE
            + "(" + Columns.PROJECT_ZIP_URL + ")";

    String DROP_PROJECT_ZIP_URL_INDEX_SQL = "drop index if exists "
            + CREATE_PROJECT_ZIP_URL_INDEX;

    /**
     * Renaming fails if tmp_table already exists.
     */
    String RENAME_TO_TEMP_TABLE_SQL = "alter table " + TABLE + " rename to tmp_table";

    /**
     * The insert and select lists are matched by position, so the old lastUpdated values land in
     * creationDate. Works only against the older table layout that still has lastUpdated.
     */
    String INSERT_FROM_TEMP_TABLE_SQL = "insert into " + TABLE + "(" +
            Columns.URL + ", " +
            Columns.TITLE + ", " +
            Columns.DESCRIPTION + ", " +
            Columns.CREATION_DATE + ", " +
            Columns.PROJECT_ZIP_URL + ")" +
            " select " +
            Columns.URL + ", " +
            Columns.TITLE + ", " +
            Columns.DESCRIPTION + ", " +
            "lastUpdated"
            + ", " +
            Columns.PROJECT_ZIP_URL + " from tmp_table";

    String DROP_TEMP_TABLE_SQL = "drop table if exists tmp_table";
}
