package com.alvivio.media.db;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One downloaded file: what MainActivity showed for it, where the bytes lie, and the folder and
 * actor it was downloaded from.
 */
@Entity(tableName = "downloads")
public class DownloadedFile {
    @PrimaryKey @NonNull public String id = "";
    public String arabicName;
    public String englishName;
    public String extension;
    public String fileType;
    public int order;
    public int duration;
    public String localPath;
    public String folderId;
    public String folderName;
    public String actorName;
}
