/*
 * Holds the single Room database of download records. It is built on the first call to getInstance
 * and shared by every later caller, and callers reach the records through downloadDao.
 */
package com.alvivio.media.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {DownloadedFile.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static AppDatabase instance;

    public abstract DownloadDao downloadDao();

    /** MainActivity.showOffline reads the database on the main thread, so that is allowed. */
    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is used, so the cached instance does not hold on to the
            // activity that asked first.
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "media.db")
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }
}
