/*
 * Wraps a SQLite database of tracks. getConnect opens it writable into the db field that every
 * query and update uses, so getConnect must come first and close must come after. The
 * download_path column is UNIQUE, and every lookup and update matches on it. One update changes
 * the downloaded flag together with path, the other changes only bookmarked. All reads go through
 * getTracks, which maps rows to DataMp3 in id order.
 */
package com.galrotia.qori.dals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galrotia.qori.models.DataMp3;

import java.util.ArrayList;

/**
 * The local track store: one row a track, keyed by its download path, with the downloaded and
 * bookmarked flags. Open it with getConnect and close it when done.
 */
public class TrackDal extends SQLiteOpenHelper {

    private static final String DB_NAME = "tracks.db";
    private static final String TABLE = "tracks";

    /**
     * Null until getConnect is called. Every method except onCreate and onUpgrade needs it.
     */
    private SQLiteDatabase db;

    public TrackDal(Context context) {
        // Schema version 1. onUpgrade does nothing, so raising this number would leave the
        // existing table as it is.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                + " path TEXT, download_path TEXT UNIQUE, downloaded INTEGER, bookmarked INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void getConnect() {
        // Creates the file and the table on first use.
        db = getWritableDatabase();
    }

    public ArrayList<DataMp3> getTracksByBookmarked() {
        return getTracks("bookmarked = 1");
    }

    public ArrayList<DataMp3> getTracksByDownloaded() {
        return getTracks("downloaded = 1");
    }

    public boolean checkExistTrackByDownloadPath(String downloadPath) {
        return getTrackByDownloadPath(downloadPath) != null;
    }

    public boolean checkExisTrackByDownloadPathAndDownloadFlag(String downloadPath, int downloaded) {
        // The flag is passed as text. SQLite applies the column's INTEGER affinity in the
        // comparison, so "1" matches 1.
        return !getTracks("download_path = ? AND downloaded = ?", downloadPath, String.valueOf(downloaded)).isEmpty();
    }

    /**
     * The stored track with this download path, or null.
     */
    public DataMp3 getTrackByDownloadPath(String downloadPath) {
        ArrayList<DataMp3> tracks = getTracks("download_path = ?", downloadPath);
        // download_path is UNIQUE, so at most one row matches.
        return tracks.isEmpty() ? null : tracks.get(0);
    }

    public long insertTrack(DataMp3 track) {
        ContentValues values = new ContentValues();
        values.put("title", track.getTitle());
        values.put("path", track.getPath());
        values.put("download_path", track.getDownloadPath());
        values.put("downloaded", track.getDownloaded());
        values.put("bookmarked", track.getBookmarked());
        // Returns the new row id, or -1 when the insert fails, for example when the download_path
        // is already stored.
        return db.insert(TABLE, null, values);
    }

    /**
     * Stores the track's downloaded flag and its path (the local file once downloaded).
     */
    public int updateDownloadedByDownloadPath(DataMp3 track) {
        ContentValues values = new ContentValues();
        values.put("downloaded", track.getDownloaded());
        values.put("path", track.getPath());
        // Returns the number of changed rows, which is 0 when no row has this download path.
        // Nothing is inserted in that case.
        return db.update(TABLE, values, "download_path = ?", new String[]{track.getDownloadPath()});
    }

    public int updateBookmarkedByDownloadPath(DataMp3 track) {
        ContentValues values = new ContentValues();
        values.put("bookmarked", track.getBookmarked());
        return db.update(TABLE, values, "download_path = ?", new String[]{track.getDownloadPath()});
    }

    private ArrayList<DataMp3> getTracks(String where, String... args) {
        ArrayList<DataMp3> tracks = new ArrayList<>();
        // Null columns select them all. Ordering by id returns the earliest inserted row first.
        Cursor cursor = db.query(TABLE, null, where, args, null, null, "id");
        while (cursor.moveToNext()) {
            DataMp3 track = new DataMp3();
            track.setId(cursor.getInt(cursor.getColumnIndex("id")));
            track.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            track.setPath(cursor.getString(cursor.getColumnIndex("path")));
            track.setDownloadPath(cursor.getString(cursor.getColumnIndex("download_path")));
            track.setDownloaded(cursor.getInt(cursor.getColumnIndex("downloaded")));
            track.setBookmarked(cursor.getInt(cursor.getColumnIndex("bookmarked")));
            tracks.add(track);
        }
        // Closed only after all rows are read.
        cursor.close();
        return tracks;
    }
}
