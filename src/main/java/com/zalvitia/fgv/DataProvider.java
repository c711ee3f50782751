/*
 * Each query builds a fresh in-memory cursor from the current state: bookmarks from LocalStoreDB,
 * preferences whose keys start with sp_, and the list from VPNListActivity. DataClient reads these
 * by column index, so the column order matters.
 */
package com.zalvitia.fgv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * Offers this copy's bookmarks, settings and VPN rules to another installed copy of the app, read
 * only, at content://[package].data/bookmark, /settings and /vpn. The signature permission on the
 * provider keeps other apps out.
 */
public class DataProvider extends ContentProvider {
    /**
     * DataClient reads the title at index 0 and the URL at index 1.
     */
    static final String[] BOOKMARK_COLUMNS = {"title", "url"};
    static final String[] SETTING_COLUMNS = {"key", "value"};
    static final String[] VPN_COLUMNS = {"package"};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the last path segment picks the data; projection, selection and sort order are
        // ignored, and an unknown path gives null.
        String path = uri.getLastPathSegment();
        if ("bookmark".equals(path)) {
            MatrixCursor c = new MatrixCursor(BOOKMARK_COLUMNS);
            LocalStoreDB db = new LocalStoreDB(getContext());
            for (Bookmark b : db.getBookmark()) {
                c.addRow(new Object[] {b.getTitle(), b.getUrl()});
            }
            // The rows are already copied into the cursor, so the helper can be closed before it
            // is returned.
            db.close();
            return c;
        }
        if ("settings".equals(path)) {
            MatrixCursor c = new MatrixCursor(SETTING_COLUMNS);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
            for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
                if (e.getKey().startsWith("sp_")) {
                    // Every value goes out as text, so a stored true becomes the string true,
                    // which DataClient turns back into a boolean for its flag keys and keeps as a
                    // string otherwise.
                    c.addRow(new Object[] {e.getKey(), String.valueOf(e.getValue())});
                }
            }
            return c;
        }
        if ("vpn".equals(path)) {
            MatrixCursor c = new MatrixCursor(VPN_COLUMNS);
            for (String pkg : VPNListActivity.getList(getContext(), true)) {
                c.addRow(new Object[] {pkg});
            }
            return c;
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
