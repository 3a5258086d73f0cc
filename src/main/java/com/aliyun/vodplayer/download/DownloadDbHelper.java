/*
 * Keeps download records in downloads.db inside the download directory, with one row per stream
 * key. Connections are cached in a static map, so every helper built for the same directory string
 * writes through one SQLiteDatabase. The writers differ on conflicts: saveMediaInfo replaces a row
 * and resets it to unfinished, and insert keeps an existing row. update and markCompleted change
 * only a row that already matches. queryUnfinished turns the rows not yet completed back into
 * AliyunDownloadMediaInfo objects, and deleteMedia removes a stream's files and its row together.
 */
package com.aliyun.vodplayer.download;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.aliyun.vodplayer.downloader.AliyunDownloadMediaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 下载记录，存放在下载目录的SQLite文件中. A record is keyed by vid, quality and format. All helpers
 * of one directory share one connection.
 */
public class DownloadDbHelper {
    private static final String TABLE = "download_media";
    /**
     * keyOf binds the placeholders in the same vid, quality, format order.
     */
    private static final String KEY = "vid = ? AND quality = ? AND format = ?";
    /**
     * Keyed by the exact directory string, so two spellings of one directory get separate
     * connections; the map is read and written only inside the synchronized open.
     */
    private static final Map<String, SQLiteDatabase> databases = new HashMap<String, SQLiteDatabase>();

    private SQLiteDatabase db;

    public DownloadDbHelper(String downloadDir) {
        db = open(downloadDir);
    }

    private static synchronized SQLiteDatabase open(String downloadDir) {
        SQLiteDatabase db = databases.get(downloadDir);
        // A cached connection that has been closed is replaced by a new one under the same key.
        if (db == null || !db.isOpen()) {
            db = SQLiteDatabase.openOrCreateDatabase(new File(downloadDir, "downloads.db"), null);
            // IF NOT EXISTS lets this run on every open without failing once the table exists; the
            // primary key allows one row per key, and completed starts at 0.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (vid TEXT, quality TEXT, format TEXT,"
                    + " title TEXT, cover_url TEXT, save_path TEXT, size INTEGER, duration INTEGER,"
                    + " progress INTEGER, download_index INTEGER, encripted INTEGER, status TEXT,"
                    + " completed INTEGER DEFAULT 0, PRIMARY KEY (vid, quality, format))");
            databases.put(downloadDir, db);
        }
        return db;
    }

    /**
     * Writes the record, replacing any with the same key; it counts as unfinished.
     */
    public void saveMediaInfo(AliyunDownloadMediaInfo info) {
        // toValues carries no completed column, so the replacing row takes the default 0 even if
        // the old row had 1.
        db.insertWithOnConflict(TABLE, null, toValues(info), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Adds the record unless one with the same key is kept already.
     */
    public void insert(AliyunDownloadMediaInfo info) {
        db.insertWithOnConflict(TABLE, null, toValues(info), SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void update(AliyunDownloadMediaInfo info) {
        // Writes every column except completed; if no row matches the key, nothing is written.
        db.update(TABLE, toValues(info), KEY, keyOf(info));
    }

    public void markCompleted(AliyunDownloadMediaInfo info) {
        ContentValues values = toValues(info);
        // The same columns as update, plus completed = 1, which keeps the row out of
        // queryUnfinished.
        values.put("completed", 1);
        db.update(TABLE, values, KEY, keyOf(info));
    }

    public void deleteMediaInfo(AliyunDownloadMediaInfo info) {
        db.delete(TABLE, KEY, keyOf(info));
    }

    public List<AliyunDownloadMediaInfo> queryUnfinished() {
        List<AliyunDownloadMediaInfo> infos = new ArrayList<AliyunDownloadMediaInfo>();
        // Every row whose completed is 0, in whatever order SQLite returns them.
        Cursor cursor = db.query(TABLE, null, "completed = 0", null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                AliyunDownloadMediaInfo info = new AliyunDownloadMediaInfo();
                info.setVid(cursor.getString(cursor.getColumnIndexOrThrow("vid")));
                info.setQuality(cursor.getString(cursor.getColumnIndexOrThrow("quality")));
                info.setFormat(cursor.getString(cursor.getColumnIndexOrThrow("format")));
                info.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                info.setCoverUrl(cursor.getString(cursor.getColumnIndexOrThrow("cover_url")));
                info.setSavePath(cursor.getString(cursor.getColumnIndexOrThrow("save_path")));
                info.setSize(cursor.getInt(cursor.getColumnIndexOrThrow("size")));
                info.setDuration(cursor.getInt(cursor.getColumnIndexOrThrow("duration")));
                info.setProgress(cursor.getInt(cursor.getColumnIndexOrThrow("progress")));
                info.setDownloadIndex(cursor.getInt(cursor.getColumnIndexOrThrow("download_index")));
                info.setEncripted(cursor.getInt(cursor.getColumnIndexOrThrow("encripted")));
                // status holds an enum name written by toValues; valueOf throws
                // IllegalArgumentException for any name that is not a constant, so renaming a
                // constant stops older rows from being read.
                info.setStatus(AliyunDownloadMediaInfo.Status.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("status"))));
                infos.add(info);
            }
        } finally {
            // Closed in finally, so a throw from valueOf does not leave the cursor open.
            cursor.close();
        }
        return infos;
    }

    /**
     * Deletes the downloaded file, the folder of its m3u8 segments if there is one, and its record.
     */
    public static void deleteMedia(AliyunDownloadMediaInfo info, String downloadDir) {
        String savePath = info.getSavePath();
        if (savePath != null) {
            new File(savePath).delete();
            // The extension is stripped to find the segment folder: /d/v.m3u8 gives /d/v. With no
            // dot, deleteTree gets the save path itself.
            int dot = savePath.lastIndexOf('.');
            deleteTree(new File(dot < 0 ? savePath : savePath.substring(0, dot)));
        }
        // A new helper reuses the cached connection for downloadDir while that connection is open.
        new DownloadDbHelper(downloadDir).deleteMediaInfo(info);
    }

    private static void deleteTree(File file) {
        // null for a plain file or a missing path; in that case only the delete below runs.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    private static String[] keyOf(AliyunDownloadMediaInfo info) {
        // String.valueOf turns a null field into the text null, which matches what toValues
        // stores, so a record with a null vid can still be found.
        return new String[]{String.valueOf(info.getVid()), String.valueOf(info.getQuality()), String.valueOf(info.getFormat())};
    }

    private static ContentValues toValues(AliyunDownloadMediaInfo info) {
        ContentValues values = new ContentValues();
        values.put("vid", String.valueOf(info.getVid()));
        values.put("quality", String.valueOf(info.getQuality()));
        values.put("format", String.valueOf(info.getFormat()));
        values.put("title", info.getTitle());
        values.put("cover_url", info.getCoverUrl());
        values.put("save_path", info.getSavePath());
        values.put("size", info.getSize());
        values.put("duration", info.getDuration());
        values.put("progress", info.getProgress());
        values.put("download_index", info.getDownloadIndex());
        values.put("encripted", info.isEncripted());
        values.put("status", info.getStatus().name());
        return values;
    }
}
