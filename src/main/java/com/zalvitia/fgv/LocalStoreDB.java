/*
 * Two tables of the same shape hold bookmarks and history, keyed by URL and stamped with the time
 * of the write. Each write picks a conflict rule: replace rewrites the row with a new title and
 * time, ignore keeps the old row. Reads order by that time, with rowid breaking ties.
 */
package com.zalvitia.fgv;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Bookmarks and history on the app's SQLite database; a URL appears once in each. */
public class LocalStoreDB extends SQLiteOpenHelper {
    private static final String DB_NAME = "fg.db";
    private static final String T_BOOKMARK = "bookmark";
    private static final String T_HISTORY = "history";

    public LocalStoreDB(Context ctx) {
        // The version given here is 1; raising it calls onUpgrade, which leaves the tables as they
        // are.
        super(ctx, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE bookmark (url TEXT PRIMARY KEY, title TEXT NOT NULL, time INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE history (url TEXT PRIMARY KEY, title TEXT NOT NULL, time INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static ContentValues row(String title, String url) {
        ContentValues cv = new ContentValues();
        cv.put("url", url);
        cv.put("title", title == null ? "" : title);
        // The current time in milliseconds orders both reads and is the date a History entry
        // carries.
        cv.put("time", System.currentTimeMillis());
        return cv;
    }

    /** Adds the bookmark, or retitles the one with the same URL. */
    public void addBookmark(String title, String url) {
        // Replace deletes the row with the same URL and inserts a new one, so a re-added bookmark
        // gets a new time and moves to the end of getBookmark.
        getWritableDatabase().insertWithOnConflict(T_BOOKMARK, null, row(title, url), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Merges URL to title pairs; bookmarks already kept stay as they are. */
    public void addBookmark(Map<String, String> map) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction for the whole merge: nothing is kept unless the loop completes, and
        // under ignore a URL already present is skipped, not an error.
        db.beginTransaction();
        try {
            for (Map.Entry<String, String> e : map.entrySet()) {
                db.insertWithOnConflict(T_BOOKMARK, null, row(e.getValue(), e.getKey()), SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** In the order they were added. */
    public List<Bookmark> getBookmark() {
        List<Bookmark> list = new ArrayList<>();
        // Bookmarks written in the same millisecond fall back to rowid, their order of insertion.
        try (Cursor c = getReadableDatabase().query(T_BOOKMARK, new String[] {"title", "url"}, null, null, null, null, "time, rowid")) {
            while (c.moveToNext()) {
                list.add(new Bookmark(c.getString(0), c.getString(1)));
            }
        }
        return list;
    }

    public void updateBookmark(String newTitle, String newUrl, String oldUrl) {
        ContentValues cv = new ContentValues();
        cv.put("title", newTitle);
        cv.put("url", newUrl);
        // Under replace the rename wins: if newUrl is already a bookmark, that row is dropped and
        // this one takes its URL; the time is not touched, so the bookmark keeps its place.
        getWritableDatabase().updateWithOnConflict(T_BOOKMARK, cv, "url = ?", new String[] {oldUrl}, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteBookmark(String url) {
        getWritableDatabase().delete(T_BOOKMARK, "url = ?", new String[] {url});
    }

    public void deleteAllBookmark() {
        getWritableDatabase().delete(T_BOOKMARK, null, null);
    }

    /** Records a finished page; a URL seen before moves to the top with its new title. */
    public void addHistory(String title, String url) {
        getWritableDatabase().insertWithOnConflict(T_HISTORY, null, row(title, url), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Newest first. */
    public List<History> getHistory() {
        List<History> list = new ArrayList<>();
        // Newest time first; entries with equal times put the later inserted row first.
        try (Cursor c = getReadableDatabase().query(T_HISTORY, new String[] {"title", "url", "time"}, null, null, null, null, "time DESC, rowid DESC")) {
            while (c.moveToNext()) {
                list.add(new History(c.getString(0), c.getString(1), c.getLong(2)));
            }
        }
        return list;
    }

    public void deleteHistory(String url) {
        getWritableDatabase().delete(T_HISTORY, "url = ?", new String[] {url});
    }

    public void deleteAllHistory() {
        getWritableDatabase().delete(T_HISTORY, null, null);
    }
}
