package com.lorlevik.thingbrowser.database;

import android.provider.BaseColumns;

/**
 * Defines the table that maintains a next sequence value for
 * allocating the name of directory for a downloaded project.
 */
public interface OfflineProjectSequenceContract {
    String TABLE = "nextProjectNumber";

    interface Columns extends BaseColumns {
        String SEQUENCE_VALUE = "sequenceValue";
    }

    /**
     * A single integer column with no key; nothing in the schema limits it to one row.
     */
    String CREATE_TABLE_SQL = "create table " + TABLE + " ("
            + Columns.SEQUENCE_VALUE + " integer)";
}
