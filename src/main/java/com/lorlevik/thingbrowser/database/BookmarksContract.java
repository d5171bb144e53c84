/*
 * Defines the bookmark table: its create statement and indexes, column additions and a backfill
 * for the fragment-free URL column, and the where fragments, ordering and query templates that
 * BookmarksDao combines. Templates containing %s are completed with String.format before use,
 * while ? placeholders are bound as query arguments.
 */
package com.lorlevik.thingbrowser.database;

import android.provider.BaseColumns;

interface BookmarksContract {
    String TABLE = "bookmark";

    interface Columns extends BaseColumns {
        String URL = "url";
        String URL_NO_FRAGMENT = "urlNoFragment";
        String TITLE = "title";
        String THUMBNAIL_URL = "thumbnail_url";
        String DESCRIPTION = "description";
        String INSERT_TIMESTAMP = "insert_timestamp";
    }

    /**
     * Full current schema; _id is an integer primary key, so SQLite assigns it as the row id on
     * insert.
     */
    String CREATE_TABLE_SQL = new StringBuilder().append("create table ").append(TABLE).append(" ").toString() +
            "(" +
            Columns._ID + " integer primary key," +
            Columns.URL + " text," +
            Columns.URL_NO_FRAGMENT + " text," +
            Columns.TITLE + " text," +
            Columns.DESCRIPTION + " text," +
            Columns.THUMBNAIL_URL + " text," +
            Columns.INSERT_TIMESTAMP + " integer"
            + ")";

    /**
     * Indexes on the three columns that lookups and where clauses filter by; "if not exists" makes
     * each statement harmless to run again.
     */
    String CREATE_URL_INDEX_SQL = "create index if not exists " + TABLE + "_url_idx ON " + TABLE + "(" + Columns.URL + ")";
    String CREATE_URL_NO_FRAGMENT_INDEX_SQL = "create index if not exists " + TABLE + "_urlNoFragment_idx ON " + TABLE + "(" + Columns.URL_NO_FRAGMENT + ")";
    String CREATE_THUMBNAIL_URL_INDEX_SQL = "create index if not exists " + TABLE + "_thumbnail_url_idx ON " + TABLE + "(" + Columns.THUMBNAIL_URL + ")";

    /**
     * Each statement adds one column to an existing table, with null in every existing row;
     * urlNoFragment can then be filled by the backfill below.
     */
    String ADD_THUMBNAIL_URL_COLUMN_SQL = "alter table " + TABLE + " add " + Columns.THUMBNAIL_URL + " text";
    String ADD_DESCRIPTION_COLUMN_SQL = "alter table " + TABLE + " add " + Columns.DESCRIPTION + " text";
    String ADD_INSERT_TIMESTAMP_COLUMN_SQL = "alter table " + TABLE + " add " + Columns.INSERT_TIMESTAMP + " integer";
    String ADD_URL_NO_FRAGMENT_COLUMN_SQL = "alter table " + TABLE + " add " + Columns.URL_NO_FRAGMENT + " text";

    String POPULATE_URL_NO_FRAGMENT_COLUMN_SQL = "update " + TABLE + " set " + Columns.URL_NO_FRAGMENT + " = (case when instr(" +
            Columns.URL + ", '#') > 0 then substr(" + Columns.URL + ", 1, instr(" + Columns.URL + ", '#') - 1) else " + Columns.URL + " end)";

    String BOOKMARK_ID_EQUALS_CONSTRAINT = Columns._ID + "=?";
    String BOOKMARK_URL_EQUALS_CONSTRAINT = Columns.URL + "=?";
    String BOOKMARK_URL_NO_FRAGMENT_EQUALS_CONSTRAINT = Columns.URL_NO_FRAGMENT + "=?";
    String BOOKMARK_THUMBNAIL_URL_IS_NOT_NULL_CONSTRAINT = Columns.THUMBNAIL_URL + " is not null";
    String BOOKMARK_THUMBNAIL_URL_NOT_EQUALS_CONSTRAINT = Columns.THUMBNAIL_URL + "<>?";
    /**
     * Correlated check formatted with the outer query's thumbnail alias and a URL criterion: true
     * only when no row failing the criterion shares the outer row's thumbnail URL.
     */
    String BOOKMARK_THUMBNAIL_URL_OTHERWISE_UNUSED_CONSTRAINT = "not exists (select 1 from " +
            TABLE + " where " + Columns.THUMBNAIL_URL + "=%s and not(%s))";
    /**
     * Newest insert first.
     */
    String BOOKMARKS_ORDER_BY_CLAUSE = Columns.INSERT_TIMESTAMP + " desc";
    String BOOKMARK_THUMBNAIL_URL_ALIAS_QUERY = "select " + Columns.THUMBNAIL_URL + " as %s from " + TABLE;
    /**
     * The column name is formatted in because identifiers cannot be bound; limit 1 stops at the
     * first match.
     */
    String BOOKMARK_HAS_VALUE_QUERY = "select 1 from " + TABLE + " where %s=? limit 1";
}
