package com.zalvitia.fgv;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Reads the data that another installed copy of the app offers through its DataProvider. */
public class DataClient {
    /** The settings that are flags; the others are kept as strings. */
    private static final Set<String> BOOL_KEYS = new HashSet<>(Arrays.asList("sp_blankpage", "sp_swiperefresh", "sp_notautovpn", "sp_proxyserver"));

    private final ContentResolver m_resolver;

    public DataClient(Context ctx) {
        m_resolver = ctx.getContentResolver();
    }

    private Cursor query(String pkg, String path) {
        try {
            return m_resolver.query(Uri.parse("content://" + pkg + ".data/" + path), null, null, null, null);
        } catch (SecurityException e) {
            return null;
        }
    }

    /** Adds the copy's bookmarks to map, URL to title; a URL already in map keeps its title. */
    public void getBookmark(String pkg, Map<String, String> map) {
        try (Cursor c = query(pkg, "bookmark")) {
            while ((c != null) && c.moveToNext()) {
                if (!map.containsKey(c.getString(1))) {
                    map.put(c.getString(1), c.getString(0));
                }
            }
        }
    }

    /**
     * Takes over the copy's settings and VPN black list. Returns bit 0 when settings came and bit 1
     * when VPN rules came.
     */
    public int getSettings(Context ctx, String pkg) {
        int r = 0;
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        try (Cursor c = query(pkg, "settings")) {
            while ((c != null) && c.moveToNext()) {
                String key = c.getString(0);
                if (BOOL_KEYS.contains(key)) {
                    edit.putBoolean(key, Boolean.parseBoolean(c.getString(1)));
                } else {
                    edit.putString(key, c.getString(1));
                }
                r |= 1;
            }
        }
        edit.commit();
        Set<String> vpn = new HashSet<>();
        try (Cursor c = query(pkg, "vpn")) {
            while ((c != null) && c.moveToNext()) {
                vpn.add(c.getString(0));
            }
        }
        if (!vpn.isEmpty()) {
            VPNListActivity.setList(ctx, true, vpn);
            r |= 2;
        }
        return r;
    }
}
