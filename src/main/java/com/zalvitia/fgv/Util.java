package com.zalvitia.fgv;

import android.app.UiModeManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Shared helpers, platform flags and the app-wide settings read by the activities and services. */
public final class Util {
    public static final boolean DEBUG = false;
    public static final Collator COLL = Collator.getInstance();
    public static final String[] P_WRITE = {"android.permission.WRITE_EXTERNAL_STORAGE"};

    public static final boolean V5P  = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    public static final boolean V6P  = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static final boolean V7P  = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    public static final boolean V71P = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    public static final boolean V8P  = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    public static final boolean V9P  = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    public static final boolean V10P = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    /** Android 6 to 9: the versions where writing to shared storage needs the runtime permission. */
    public static final boolean V6_9 = V6P && !V10P;

    public static int    m_nTheme;       // 0: follow the system, 1: light, 2: dark
    public static String m_sAppLabel = "";
    public static String m_sAppVer = "0";

    private Util() {
    }

    public static void copyText(Context ctx, String text) {
        ClipboardManager cm = (ClipboardManager)ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(m_sAppLabel, text));
    }

    public static int dp2px(Context ctx, float dp) {
        return (int)(dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** The app name without a trailing version, so that every installed copy's label starts with it. */
    public static String getAppName(String label) {
        return label.replaceAll("[\\s\\d.]+$", "");
    }

    /** The MIME type of a Content-Type header, without its parameters. */
    public static String getMimeType(String contentType) {
        if (contentType == null) {
            return null;
        }
        int i = contentType.indexOf(';');
        return (i < 0 ? contentType : contentType.substring(0, i)).trim();
    }

    /** "-yyyyMMdd-HHmmss.", put in place of a file name's dot. */
    public static String getTimestamp() {
        return new SimpleDateFormat("-yyyyMMdd-HHmmss.", Locale.US).format(new Date());
    }

    /** Titles that name no page of their own: a blank page or WebView's error page. */
    public static boolean isNoPage(String title) {
        return title.startsWith("about:") || title.contains("not available");
    }

    public static boolean isTV(Context ctx) {
        UiModeManager um = (UiModeManager)ctx.getSystemService(Context.UI_MODE_SERVICE);
        return (um != null) && (um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
    }

    /** A name that the file system takes: no path or reserved characters, never empty. */
    public static String rectifyFileName(String name, String url) {
        String s = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
        if (s.isEmpty()) {
            String last = Uri.parse(url).getLastPathSegment();
            s = (last == null || last.isEmpty()) ? "download" : rectifyFileName(last, "");
        }
        return s;
    }

    /** Milliseconds since boot, for measuring intervals. */
    public static long rnow() {
        return SystemClock.elapsedRealtime();
    }

    public static void setTheme(int nTheme) {
        m_nTheme = nTheme;
        AppCompatDelegate.setDefaultNightMode(nTheme == 1 ? AppCompatDelegate.MODE_NIGHT_NO
                : nTheme == 2 ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    public static void toast(int resId) {
        toast(MyApp.s_app.getString(resId), false);
    }

    public static void toast(String msg, boolean bLong) {
        Toast.makeText(MyApp.s_app, msg, bLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /** An http or https URL with a host and no spaces. */
    public static boolean validURL(String url) {
        String host = Uri.parse(url).getHost();
        return URLUtil.isNetworkUrl(url) && (host != null) && !host.isEmpty() && !url.contains(" ");
    }
}
