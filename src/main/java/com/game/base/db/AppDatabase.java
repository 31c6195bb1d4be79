/*
 * Room database with one table, GameDownload, at schema version 1. OwnerApplication.appDatabase
 * builds it, and gameDownloadDao provides its queries.
 */
package com.game.base.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {GameDownload.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    public abstract GameDownloadDao gameDownloadDao();
}
