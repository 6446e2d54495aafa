/*
 * SQLite store for saved titles, kept in one table keyed by logical media id. insert writes every
 * MediaItem field. The private query rebuilds MediaItem objects from the rows in rowid order.
 * Lookups, listing and deletes all go through the connection the helper manages.
 */
package com.solretra.ife.preferences;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solretra.ife.gogo_vision.media.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The titles kept on the phone, one row per logical media id, in the columns MediaItem(Cursor)
 * reads. Every call opens the database when needed, so open() is optional.
 */
public class MediaDatabase extends SQLiteOpenHelper {

    /**
     * One table name shared by the schema, the writes and the query, so they must change together.
     */
    private static final String TABLE = "media";

    public MediaDatabase(Context context) {
        // The application context keeps the helper from holding an activity. Schema version 1
        // means onCreate runs only on a fresh database file.
        super(context.getApplicationContext(), "media.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (logicalMediaId TEXT PRIMARY KEY, duration INTEGER,"
                + " box_art TEXT, synopsis TEXT, title TEXT, playback_elapsed_time INTEGER,"
                + " playback_start_time INTEGER, app_data TEXT, playback_subtitle_index INTEGER,"
                + " license_expiry INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        getWritableDatabase();
    }

    /**
     * Adds the item, replacing the row of the same logical media id.
     */
    public void insert(MediaItem item) {
        final ContentValues values = new ContentValues();
        values.put("logicalMediaId", item.getLogicalMediaId());
        values.put("duration", item.getDuration());
        values.put("box_art", item.getBoxArt());
        values.put("synopsis", item.getSynopsis());
        values.put("title", item.getTitle());
        values.put("playback_elapsed_time", item.getPlaybackElapsedTime());
        values.put("playback_start_time", item.getPlaybackStartTime());
        values.put("app_data", item.getAppData());
        values.put("playback_subtitle_index", item.getSubtitleIndex());
        // A missing expiry is stored as 0, so a reader cannot tell it apart from an expiry at the
        // epoch.
        values.put("license_expiry", item.getLicenseExpiry() != null ? item.getLicenseExpiry().getTime() : 0);
        // REPLACE on the primary key deletes the old row and inserts a new one. A re-inserted
        // title therefore gets a new rowid and moves to the end of getMediaItems.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns null when no title has that logical media id.
     */
    public MediaItem getItem(String logicalMediaId) {
        final List<MediaItem> items = query("logicalMediaId = ?", new String[]{logicalMediaId});
        // The primary key allows at most one matching row, so taking the first is enough.
        return items.isEmpty() ? null : items.get(0);
    }

    public List<MediaItem> getMediaItems() {
        return query(null, null);
    }

    public void removeMediaItem(MediaItem item) {
        getWritableDatabase().delete(TABLE, "logicalMediaId = ?", new String[]{item.getLogicalMediaId()});
    }

    public void removeAll() {
        getWritableDatabase().delete(TABLE, null, null);
    }

    private List<MediaItem> query(String selection, String[] args) {
        final List<MediaItem> items = new ArrayList<>();
        // Sorting by rowid lists titles in insertion order. try-with-resources closes the cursor
        // even if building a MediaItem throws.
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, selection, args, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                items.add(new MediaItem(cursor));
            }
        }
        return items;
    }
}
