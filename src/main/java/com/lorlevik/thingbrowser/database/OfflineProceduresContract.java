/*
 * Holds the offlineProcedures table definition as string constants: column names, the create
 * statement, a jsonUrl index, and alter statements that add later columns. DatabaseHelper runs
 * CREATE_TABLE_SQL and the index when creating the database or upgrading from before procedure
 * support, and runs the ADD_*_COLUMN_SQL statements only when upgrading an existing procedures
 * table.
 */
package com.lorlevik.thingbrowser.database;

import android.provider.BaseColumns;

/**
 * Defines the {@code offlineProcedures} database table.
 *
 * <p>One procedure json can be associated with multiple assets, which are kept in the
 * {@link OfflineProcedureAssetContract} table.
 */

public interface OfflineProceduresContract {
    String TABLE = "offlineProcedures";

    interface Columns extends BaseColumns {
        String URL = "url";
        String RESOURCE_ID = "resourceId";
        String ORGANIZATION_ID = "organizationId";
        String TITLE = "title";
        String DESCRIPTION = "description";
        String LOCAL_DIR_NAME = "localDirName";
        String JSON_URL = "jsonUrl";
        String THUMBNAIL_URL = "thumbnail_url";
        String DOWNLOAD_STATUS = "downloadStatus";
        String PROCEDURE_ETAG = "procedureETag";
        String PROCEDURE_LAST_MODIFIED = "procedureLastModified";
        String CREATION_DATE = "creationDate";
        String LAST_UPDATED = "lastUpdated";

    }

    String CREATE_JSON_URL_INDEX = "offlineProcedures_jsonUrl_idx";

    /**
     * url is the primary key, so each procedure URL has at most one row; these columns should stay
     * in step with the ADD_*_COLUMN_SQL statements so created and upgraded tables end up with the
     * same columns.
     */
    String CREATE_TABLE_SQL = "create table " + TABLE + " ("
            + Columns.URL + " text primary key,"
            + Columns.RESOURCE_ID + " text,"
            + Columns.ORGANIZATION_ID + " text,"
            + Columns.TITLE + " text,"
            + Columns.DESCRIPTION + " text,"
            + Columns.LOCAL_DIR_NAME + " text,"
            + Columns.JSON_URL + " text,"
            + Columns.THUMBNAIL_URL + " text,"
            + Columns.DOWNLOAD_STATUS + " text,"
            + Columns.PROCEDURE_ETAG + " text,"
            + Columns.PROCEDURE_LAST_MODIFIED + " integer,"
            + Columns.CREATION_DATE + " integer,"
            + Columns.LAST_UPDATED + " integer)";

    /**
     * "if not exists" lets this run on both create and upgrade without failing when the index is
     * already there.
     */
    String CREATE_JSON_URL_INDEX_SQL = "create index if not exists "
            + CREATE_JSON_URL_INDEX
            + " on " + TABLE
            + "(" + Columns.JSON_URL + ")";

    /**
     * SQLite rejects adding a column that already exists, so DatabaseHelper issues each of these
     * statements only for old schema versions that lack the column.
     */
    String ADD_ETAG_COLUMN_SQL = "alter table " + TABLE
            + " add " + Columns.PROCEDURE_ETAG + " text";
    String ADD_PROCEDURE_LAST_MODIFIED_COLUMN_SQL = "alter table " + TABLE
            + " add " + Columns.PROCEDURE_LAST_MODIFIED + " integer";

    String ADD_RESOURCE_ID_COLUMN_SQL
            = "alter table " + TABLE + " add " + Columns.RESOURCE_ID + " text";

    String ADD_ORGANIZATION_ID_COLUMN_SQL
            = "alter table " + TABLE + " add " + Columns.ORGANIZATION_ID + " text";
}
