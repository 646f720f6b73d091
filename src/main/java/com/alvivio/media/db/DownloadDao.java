package com.alvivio.media.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DownloadDao {
    @Query("SELECT * FROM downloads")
    List<DownloadedFile> getAll();

    /** Null when the file has not been downloaded. */
    @Query("SELECT * FROM downloads WHERE id = :id")
    DownloadedFile getById(String id);

    /** A file fetched again, after its stored copy was deleted, replaces its old record. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(DownloadedFile file);
}
