package com.lorlevik.thingbrowser.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

import java.io.Closeable;

/**
 * Manages both the bookmarks and offline procedures and offline projects databases.
 * User of this class should initialize with the {@code helper} object using the
 * {@code initializeInstance(...)} function.
 *
 * To access the shared database instance, use {@code getSharedDatabase()} and don't forget to close
 * it when you're done to prevent resource leaks.
 *
 */
public class DatabaseManager {
    private static DatabaseManager instance;
    /**
     * Set together with the instance on the first call only; a later call with another helper is
     * ignored.
     */
    private static SQLiteOpenHelper mDatabaseHelper;
    /**
     * Number of SharedDB handles currently open; the connection closes when it returns to zero.
     */
    private int mOpenCounter;

    // Use a single instance of the SQLiteDatabase for shared usage among objects.
    private SQLiteDatabase mDatabase;

    public synchronized static void initializeInstance(@NonNull SQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new DatabaseManager();
            mDatabaseHelper = helper;
        }
    }

    synchronized static DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }

        return instance;
    }

    /**
     * Gets a shared, writable SQLite database that can be used across threads and db helpers
     * concurrently.
     * This database instance needs to be closed after using it by calling the
     * {@code SharedDB.close()} method to release resources.
     *
     * @return a shared, writable, SQLite database that can be used across threads and db helpers.
     */
    SharedDB getSharedDatabase() {
        // Each call opens a handle, so the caller must close it exactly once; SharedDB is
        // Closeable and fits try-with-resources.
        return new SharedDB();
    }

    // Open the database connection
    private synchronized SQLiteDatabase openDatabase() {
        mOpenCounter++;
        // Opening new database
        if (mDatabase == null) {
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }

        return mDatabase;
    }

    // Close the database connection.
    private synchronized void closeDatabase() {
        // Each decrement must pair with one openDatabase call; the connection closes only after
        // the last open handle is closed.
        mOpenCounter--;
        // Closing database
        if (mOpenCounter == 0) {
            mDatabase.close();
            mDatabase = null;
        }
    }

    final class SharedDB implements Closeable {
        private SQLiteDatabase mDB;

        private SharedDB() {
            mDB = openDatabase();
        }

        SQLiteDatabase getDB() {
            return mDB;
        }

        @Override
        public void close() {
            closeDatabase();
            // After close, getDB returns null for this handle.
            mDB = null;
        }
    }
}
