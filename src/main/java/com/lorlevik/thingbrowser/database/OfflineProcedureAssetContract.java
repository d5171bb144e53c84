package com.lorlevik.thingbrowser.database;

import android.provider.BaseColumns;

/**
 * Defines the {@code offlineProcedureAssets} database table.
 *
 * One procedure JSON can be associated with multiple assets (excluding any experience assets that
 * are directly referenced).
 */

public interface OfflineProcedureAssetContract {
    String TABLE = "offlineProcedureAssets";

    interface Columns extends BaseColumns {
        String LOCAL_FILE_NAME = "localFileName";
        String REMOTE_ASSET_URL = "remoteAssetUrl";
        String EXPERIENCE_URL = "experienceUrl";
        String DOWNLOAD_STATUS = "downloadStatus";
    }

    /**
     * Keyed by local file name, so two assets cannot share one file name. Download status is
     * stored as text.
     */
    String CREATE_TABLE_SQL = "create table " + TABLE + " ("
            + Columns.LOCAL_FILE_NAME + " text primary key,"
            + Columns.REMOTE_ASSET_URL + " text,"
            + Columns.EXPERIENCE_URL + " text,"
            + Columns.DOWNLOAD_STATUS + " text)";
}
